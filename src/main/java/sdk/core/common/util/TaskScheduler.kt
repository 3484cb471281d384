package sdk.core.common.util

import android.os.Handler
import android.os.Looper
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

/** Runs work on the main thread, on a background pool, or on a repeating timer. */
object TaskScheduler {
    /**
     * Bound to the main looper, so every posted task runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A cached pool adds threads as needed and reuses idle ones.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * A daemon timer, created on first use, that does not keep the process alive.
     */
    private val timer by lazy { Timer("obvavo-timer", true) }

    @JvmStatic
    fun post(task: Runnable) {
        mainHandler.post(task)
    }

    /** A pending run of the same task is replaced, so it is never queued twice. */
    @JvmStatic
    fun postDelayed(task: Runnable, delayMillis: Long) {
        mainHandler.removeCallbacks(task)
        mainHandler.postDelayed(task, delayMillis)
    }

    @JvmStatic
    fun removeCallbacks(task: Runnable) = mainHandler.removeCallbacks(task)

    @JvmStatic
    fun execute(task: Runnable) = pool.execute(task)

    @JvmStatic
    fun scheduleAtFixedRate(task: TimerTask, delay: Long, period: Long) = timer.scheduleAtFixedRate(task, delay, period)
}
