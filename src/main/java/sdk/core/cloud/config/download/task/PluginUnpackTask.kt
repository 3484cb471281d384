/*
 * Copies the downloaded package to the config's path for type 3, replacing any file already there,
 * then deletes the package. It stores the config's version and marks the TaskStat unpacked with
 * the new path. If the copy fails, copyTo throws and the version is not stored.
 */
package sdk.core.cloud.config.download.task

import com.heytap.nearx.cloudconfig.bean.l
import config.download.DirConfig
import sdk.common.ext.io.file.configFilePath
import sdk.core.cloud.config.stat.TaskStat
import java.io.File

interface PluginUnpackProcessor {
    fun process(): l
}

/** Moves a downloaded plugin package to its config's path. */
class PluginUnpackTask(private val dirConfig: DirConfig, private val result: DownloadResult, private val stat: TaskStat) : PluginUnpackProcessor {
    @JvmField
    val processor: Lazy<PluginUnpackProcessor> = lazyOf(this)

    override fun process(): l {
        val config = result.configFile!!
        val pkg = File(result.dirPath)
        val target = pkg.copyTo(File(dirConfig.configFilePath(config.code, config.version, 3)), overwrite = true)
        pkg.delete()
        dirConfig.setConfigVersion(config.code, config.version)
        stat.onUnpacked(target.path)
        return l(true, target.path)
    }
}
