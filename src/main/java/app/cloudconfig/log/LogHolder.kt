package app.cloudconfig.log

import android.util.Log

/** The cloud-config client's error log; by default android.util.Log. */
object LogHolder {
    fun interface ErrorLogger {
        fun error(tag: String, msg: String, t: Throwable?, args: Array<out Any>)
    }

    @JvmField
    var logger: ErrorLogger? = ErrorLogger { tag, msg, t, args ->
        Log.e(tag, if (args.isEmpty()) msg else String.format(msg, *args), t)
    }
}
