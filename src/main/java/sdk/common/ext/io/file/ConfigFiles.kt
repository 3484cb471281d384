@file:JvmName("ConfigFiles")

package sdk.common.ext.io.file

import config.download.DirConfig
import java.io.File

/** Path of version [version] of a config of [type], plus an optional [suffix]. */
fun DirConfig.configFilePath(configCode: String, version: Int, type: Int, suffix: String? = null): String =
    File(dir, "${configCode}_${version}_$type${suffix.orEmpty()}").path
