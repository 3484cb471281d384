package app.cloudconfig.core.retry

import sdk.core.cloud.config.retry.IRetryPolicy

/** Three tries per download; keeps the time of the last failed check. */
class RetryPolicyImpl : IRetryPolicy {
    /**
     * Volatile, so a time recorded on one thread is seen on others; empty until the first failure.
     */
    @Volatile
    var lastFailureTime = ""
        private set

    override fun retryTime() = 3L

    override fun recordFailureTime(time: String) {
        lastFailureTime = time
    }
}
