package area.host.log

import common.log.Logger

/** The logger of the static host helpers: the one the current instance set. */
object LogUtils {
    /**
     * Volatile, so a logger set on one thread is seen by helpers on every other thread.
     */
    @Volatile
    var logger: Logger? = null
}
