/*
 * Unzips the downloaded package into the config's directory for type 2, then deletes the package
 * whether or not the unzip worked. On success it stores the config's version and marks the
 * TaskStat unpacked, which passes the directory path to its update callback. On failure it sets
 * status -7 and does not store the version.
 */
package sdk.core.cloud.config.download.task

import app.util.common.NetUtils
import config.download.DirConfig
import sdk.common.ext.io.file.configFilePath
import sdk.core.cloud.config.stat.TaskStat
import java.io.File

interface FileUnpackProcessor {
    fun process(): String
}

/** Unzips a downloaded file package into its config's directory; "" when that fails. */
class FileUnpackTask(private val dirConfig: DirConfig, private val result: DownloadResult, private val stat: TaskStat) : FileUnpackProcessor {
    @JvmField
    val processor: Lazy<FileUnpackProcessor> = lazyOf(this)

    override fun process(): String {
        val config = result.configFile!!
        val pkg = File(result.dirPath)
        val dir = File(dirConfig.configFilePath(config.code, config.version, 2)).apply { mkdirs() }
        val unzipped = NetUtils.unzip(pkg, dir, null)
        pkg.delete()
        if (!unzipped) {
            stat.statusCode = -7
            stat.message = "unzip failed"
            return ""
        }
        dirConfig.setConfigVersion(config.code, config.version)
        stat.onUnpacked(dir.path)
        return dir.path
    }
}
