package sdk.lib.common.util

/** Queues tasks, in order, until markInitialized; after that it runs them at once. */
open class InitHost {
    private val waiting = ArrayList<Runnable>()
    private var initialized = false

    fun execute(task: Runnable) {
        synchronized(this) {
            if (!initialized) {
                waiting += task
                return
            }
        }
        // Runs outside the lock, so a slow task or one that calls back into this object cannot
        // hold it.
        task.run()
    }

    fun markInitialized() {
        val tasks = synchronized(this) {
            initialized = true
            // Copied and cleared under the lock, then run outside it in queue order; a second call
            // finds nothing to run.
            waiting.toList().also { waiting.clear() }
        }
        tasks.forEach { it.run() }
    }
}
