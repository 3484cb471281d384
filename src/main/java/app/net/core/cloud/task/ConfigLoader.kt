package app.net.core.cloud.task

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ConfigLoader {
    /** The one background thread for config database reads. */
    val ioThread: Executor = Executors.newSingleThreadExecutor { Thread(it, "ConfigLoader").apply { isDaemon = true } }
}
