/*
 * Downloads one config item's package over HTTP and checks its SHA256withECDSA signature against
 * an EC public key given as Base64 X.509 text. If both succeed, it writes the bytes to a .tmp file
 * at the config's path and returns that path in a DownloadResult. The unpack tasks read the file
 * from dirPath and delete it. The shared TaskStat records each outcome: 1 after a verified write,
 * -4 when no try gets a 200 with a body, and -6 when the signature check fails.
 */
package sdk.core.cloud.config.download.task

import android.util.Base64
import app.net.core.http.HttpRequest
import com.heytap.nearx.cloudconfig.bean.m
import config.download.DirConfig
import sdk.common.ext.io.file.configFilePath
import sdk.core.cloud.config.stat.TaskStat
import sdk.core.cloud.net.HttpClient
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

interface DownloadProcessor {
    fun process(): DownloadResult
}

/** A download's outcome: the config it is for and the path of its verified package. */
class DownloadResult(@JvmField val success: Boolean, @JvmField val configFile: ConfigFile?, @JvmField val dirPath: String) {
    class ConfigFile(@JvmField val code: String, @JvmField val version: Int, @JvmField val type: Int)
}

/** Fetches [item]'s package (up to [retry] tries), checks its EC signature against [signatureKey] and keeps it beside the configs. */
class DownloadTask(
    private val dirConfig: DirConfig,
    private val httpClient: HttpClient,
    private val stat: TaskStat,
    private val item: m,
    private val signatureKey: String,
    private val retry: Int
) : DownloadProcessor {
    @JvmField
    val processor: Lazy<DownloadProcessor> = lazyOf(this)

    override fun process(): DownloadResult {
        // The !! calls throw before any request is made if the item lacks any of these three
        // values.
        val config = DownloadResult.ConfigFile(item.a()!!, item.b()!!, item.f()!!)
        val data = fetch() ?: return fail(config, -4)
        if (!verify(data)) return fail(config, -6, "signature does not match")
        // The file sits under the config's path for its type, with a .tmp suffix.
        val file = File(dirConfig.configFilePath(config.code, config.version, config.type, ".tmp"))
        file.writeBytes(data)
        // The unpack step later moves the status from 1 to 2.
        stat.statusCode = 1
        return DownloadResult(true, config, file.path)
    }

    private fun fetch(): ByteArray? {
        // maxOf guarantees at least one try: retry 3 sends up to three requests, and retry 0 or a
        // negative value still sends one.
        repeat(maxOf(retry, 1)) {
            try {
                val response = httpClient.execute(HttpRequest(item.c().orEmpty(), emptyMap(), emptyMap(), emptyMap(), null))
                // The return leaves fetch at once and skips any remaining tries.
                if (response.code == 200 && response.body != null) return response.body
                // Each failed try overwrites the message, so only the last failure's text remains.
                stat.message = "download answered ${response.code}"
            } catch (e: Exception) {
                stat.message = e.toString()
            }
        }
        return null
    }

    /**
     * Any exception, including a malformed key or signature string, counts as not verified.
     */
    private fun verify(data: ByteArray): Boolean = try {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(signatureKey, Base64.NO_WRAP)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(data)
            verify(Base64.decode(item.d().orEmpty(), Base64.NO_WRAP))
        }
    } catch (e: Exception) {
        false
    }

    /**
     * message defaults to what stat.message already holds, so a -4 failure keeps the last try's
     * error text.
     */
    private fun fail(config: DownloadResult.ConfigFile, status: Int, message: String? = stat.message): DownloadResult {
        stat.statusCode = status
        stat.message = message
        // The config is still returned on failure, but with an empty path.
        return DownloadResult(false, config, "")
    }
}
