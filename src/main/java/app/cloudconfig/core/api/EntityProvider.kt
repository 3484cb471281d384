package app.cloudconfig.core.api

import area.host.CloudConfig
import sdk.common.ext.io.file.configFilePath
import sdk.core.cloud.config.download.task.ConfigDatabase
import java.io.File

/** The rows of one config. */
fun interface EntityProvider {
    fun rows(): List<Map<String, String>>

    fun interface Factory {
        fun create(config: CloudConfig, configId: String, type: Int): EntityProvider
    }

    object Default {
        /** Reads the stored version of a config from its database. */
        val factory = Factory { config, configId, type ->
            EntityProvider {
                // The stored version is looked up on each call, so a version saved later is read;
                // 0 when none is stored.
                val dirConfig = config.dirConfig
                ConfigDatabase.read(File(dirConfig.configFilePath(configId, dirConfig.configVersion(configId, 0), type)))
            }
        }
    }
}
