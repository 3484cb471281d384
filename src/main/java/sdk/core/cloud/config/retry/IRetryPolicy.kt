package sdk.core.cloud.config.retry

/**
 * Decides how many download tries there are and records when a download failed.
 */
interface IRetryPolicy {
    /** How many times a download is tried. */
    fun retryTime(): Long

    fun recordFailureTime(time: String)
}
