/*
 * Opens a private SharedPreferences file by name on the application context saved by init. Each
 * open call wraps a fresh LocalStore around that file. init must run before open or context, or
 * the lateinit field throws. Writes use apply, so they show in memory at once and reach disk in
 * the background.
 */
package sdk.core.common.util

import android.content.Context
import android.content.SharedPreferences

/** A named SharedPreferences file on the application context that the game activity hands in. */
class LocalStore private constructor(private val prefs: SharedPreferences) {

    fun getInt(key: String, defValue: Int) = prefs.getInt(key, defValue)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getLong(key: String, defValue: Long) = prefs.getLong(key, defValue)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * Null when the key is absent.
     */
    fun getString(key: String): String? = prefs.getString(key, null)

    companion object {
        private lateinit var appContext: Context

        @JvmStatic
        fun init(context: Context) {
            appContext = context.applicationContext
        }

        @JvmStatic
        fun context(): Context = appContext

        @JvmStatic
        fun open(name: String) = LocalStore(appContext.getSharedPreferences(name, Context.MODE_PRIVATE))
    }
}
