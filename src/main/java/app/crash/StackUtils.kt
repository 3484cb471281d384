package app.crash

import java.io.PrintWriter

object StackUtils {
    /** Runtime and infrastructure threads left out of stack dumps, matched by name or name prefix. */
    object IgnoredThreads {
        /**
         * Entries ending in ":", such as "Binder:", are prefixes that match the numbered threads.
         */
        val names: Set<String> = setOf(
            "HeapTaskDaemon", "FinalizerDaemon", "FinalizerWatchdogDaemon", "ReferenceQueueDaemon",
            "Signal Catcher", "Binder:", "Jit thread pool", "Profile Saver", "Okio Watchdog"
        )
    }

    /** Where a throwable's trace is printed. */
    class PrintTarget(val writer: PrintWriter)
}
