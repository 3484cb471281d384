package config.download

import android.content.Context
import app.cloudconfig.core.CloudEnv
import java.io.File

/** Where a product's configs live: files under filesDir, their versions in SharedPreferences. */
class DirConfig(context: Context, productId: String, env: CloudEnv, configRootDir: String) {
    /**
     * An empty root name falls back to "cloud_config". productId and env keep products and
     * environments apart.
     */
    val dir = File(context.filesDir, "${configRootDir.ifEmpty { "cloud_config" }}/${productId}_$env").apply { mkdirs() }
    /**
     * One preferences file per product and env, keyed by config code.
     */
    private val prefs = context.getSharedPreferences("CloudConfig_${productId}_$env", Context.MODE_PRIVATE)

    /**
     * Returns fallback when no version was ever stored or after the version is cleared.
     */
    fun configVersion(configCode: String, fallback: Int) = prefs.getInt(configCode, fallback)

    /**
     * apply writes to disk asynchronously, but a read right after it already sees the new value.
     */
    fun setConfigVersion(configCode: String, version: Int) = prefs.edit().putInt(configCode, version).apply()

    fun clearConfigVersion(configCode: String) = prefs.edit().remove(configCode).apply()

    /** Deletes a config's [file] (of [type]) and its stored version. */
    fun removeConfig(configCode: String, type: Int, file: File) {
        file.deleteRecursively()
        clearConfigVersion(configCode)
    }
}
