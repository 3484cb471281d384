package app.cloudconfig.core

import app.cloudconfig.core.api.ExceptionHandler
import area.host.CloudConfig
import area.host.api.ConfigSource
import org.json.JSONObject
import sdk.core.cloud.config.download.task.ConfigDatabase

/** Starts an instance: watches the network, loads the bundled configs and runs the first check. */
class CloudConfigStarter(private val config: CloudConfig) : Runnable {
    override fun run() {
        // A failure in any step, including one source, skips the rest; it is logged and reported,
        // not rethrown.
        try {
            config.networkHolder.monitor.start()
            // Bundled configs are stored before checkUpdate, so the check compares against them.
            config.configSources.forEach(::load)
            config.checkUpdate()
        } catch (e: Throwable) {
            config.logger.error("CloudConfigStarter", "start failed", e)
            config.getService(ExceptionHandler::class.java)?.onUnexpectedException("cloud config start failed", e)
        }
    }

    /** A bundled database package {"code", "version", "rows"} is stored unless that version or a newer one is. */
    private fun load(source: ConfigSource) {
        val pkg = JSONObject(String(source.readBundledConfig()))
        val code = pkg.getString("code")
        val version = pkg.getInt("version")
        // With no stored version (0), any positive bundled version is saved; stored 3 skips
        // bundled 3 and keeps bundled 4.
        if (config.dirConfig.configVersion(code, 0) >= version) return
        val path = ConfigDatabase.save(config.dirConfig, code, version, pkg.getJSONArray("rows"))
        // Reported as type 1, the database kind, with the path it was saved to.
        config.stateManager.configUpdated(1, code, version, path)
    }
}
