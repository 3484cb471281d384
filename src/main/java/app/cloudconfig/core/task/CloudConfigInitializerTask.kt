package app.cloudconfig.core.task

import java.util.concurrent.Executors

/** The cloud clients' queue for start-up and check rounds: one background thread, so they run in order. */
object CloudConfigInitializerTask {
    /**
     * A daemon thread, so the queue never keeps the process alive; one thread, so tasks never
     * overlap.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "CloudConfigInit").apply { isDaemon = true } }

    fun post(r: Runnable) = executor.execute(r)
}
