/*
 * Implements the downloader's state listener by logging download, error and delete events. It also
 * passes config updates and check lists on to the NetworkListener list, which in CloudConfig is
 * the NetworkMonitor's own list. Listeners run in order on the calling thread, and an exception
 * from one skips the rest and reaches the caller. The copy-on-write list allows adding or removing
 * listeners while a call iterates.
 */
package area.host

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.a
import common.log.Logger
import sdk.core.cloud.config.api.StateListener
import java.util.concurrent.CopyOnWriteArrayList

/** Logs the downloader's events and tells the listeners of updates and check lists. */
class ConfigStateManager(private val listeners: CopyOnWriteArrayList<NetworkListener>, private val logger: Logger) : StateListener {
    override fun onDownloadStart(type: Int, configCode: String, version: Int) =
        logger.debug(TAG, "download [$configCode] type $type version $version")

    override fun onConfigError(type: Int, configCode: String, status: Int, throwable: Throwable) {
        logger.warn(TAG, "config [$configCode] type $type status $status: ${throwable.message}")
    }

    override fun onDeleteStart(type: Int, configCode: String, version: Int, path: String) =
        logger.info(TAG, "delete [$configCode] type $type at $path")

    fun configUpdated(type: Int, code: String, version: Int, path: String) {
        logger.info(TAG, "config [$code] type $type is at version $version: $path")
        // Reached through the completion callback of each task stat built in
        // CloudConfig.createTaskStat.
        listeners.forEach { it.onConfigUpdated(type, code, version, path) }
    }

    /**
     * checkUpdate calls this with every check item before it sends its request.
     */
    fun configListChanged(list: List<a>) = listeners.forEach { it.onConfigListChanged(list) }

    /** Network changes, config updates and check lists of an instance. */
    abstract class NetworkListener {
        /**
         * Empty defaults, so a listener overrides only the events it needs.
         */
        open fun onNetworkChanged(typeString: String) {}
        open fun onConfigUpdated(kind: Int, configId: String, version: Int, path: String) {}
        open fun onConfigListChanged(configIdList: List<a>) {}
    }

    object CountryUtils {
        /** The device's country from its locale, "" when it has none. */
        @Suppress("DEPRECATION")
        fun getCountryCode(context: Context, logger: Logger?): String {
            // Reads the locale of the resources' configuration; a null locale or an empty country
            // gives "".
            val country = context.resources.configuration.locale?.country.orEmpty()
            logger?.debug(TAG, "getCountryCode[$country]")
            return country
        }
    }

    private companion object {
        const val TAG = "ConfigState"
    }
}
