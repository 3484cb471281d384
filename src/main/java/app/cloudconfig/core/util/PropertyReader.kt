package app.cloudconfig.core.util

object PropertyReader {
    /** android.os.SystemProperties, null where it cannot be loaded. */
    val sClassSystemProperties: Class<*>? by lazy {
        try {
            Class.forName("android.os.SystemProperties")
        } catch (e: Throwable) {
            null
        }
    }
}
