/*
 * Holds one product's cloud-config state and runs its check-update round. Services and per-class
 * config factories live in concurrent maps, which the lazily built ConfigDownloader and getConfig
 * read. checkUpdate resolves a host, tells listeners the config list, sends the request and passes
 * the answer to the downloader. A check without a host, or one whose request fails, sets
 * checkPending. Either markReady or a newer announced product version then reruns the start-up
 * round through reset. The instance also serves as the downloader's ILogic, building per-item task
 * stats and recording sampled events.
 */
package area.host

import android.content.Context
import app.cloudconfig.core.CloudConfigStarter
import app.cloudconfig.core.CloudEnv
import app.cloudconfig.core.api.ConfigFactory
import app.cloudconfig.core.api.EntityAdapter
import app.cloudconfig.core.api.EntityConverter
import app.cloudconfig.core.api.EntityProvider
import app.cloudconfig.core.api.StatisticHandler
import app.cloudconfig.core.task.CloudConfigInitializerTask
import app.cloudconfig.net.INetworkCallback
import area.host.api.AreaHost
import area.host.api.ConfigSource
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.bean.a
import com.heytap.nearx.cloudconfig.bean.m
import common.log.Logger
import config.download.CheckUpdateRequest
import config.download.ConfigDownloader
import config.download.DirConfig
import config.download.ILogic
import sdk.core.cloud.config.retry.IRetryPolicy
import sdk.core.cloud.config.stat.TaskStat
import sdk.core.cloud.net.HttpClient
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/** A product's cloud-config client: settings, services, config factories, downloader and the check-update round. */
class CloudConfig(
    val context: Context,
    val env: CloudEnv,
    val logger: Logger,
    private val sampleRatio: Int,
    val dataProviderFactory: EntityProvider.Factory,
    val entityConverterFactory: EntityConverter.Factory,
    val entityAdaptFactories: List<EntityAdapter.Factory>,
    val configSources: MutableList<ConfigSource>,
    private val configClasses: List<Class<*>>,
    val productId: String,
    configRootDir: String,
    val settings: CloudConfigParams,
    isGatewayUpdate: Boolean,
    networkChangeUpdate: Boolean
) : ILogic {
    /**
     * Keyed by the interface class; addService with a null impl removes the entry.
     */
    private val services = ConcurrentHashMap<Class<*>, Any>()
    private val factories = ConcurrentHashMap<Class<*>, ConfigFactory>()
    /**
     * Set when a check could not be made; markReady clears it and triggers at most one reset per
     * setting.
     */
    private val checkPending = AtomicBoolean(false)
    /**
     * Last version passed to onProductVersion. A version triggers only if it is above the one
     * announced just before it: after 5, a second 5 gives getAndSet 5 < 5, so no reset.
     */
    private val announcedVersion = AtomicInteger(0)

    /**
     * True while checkUpdate runs; onProductVersion starts no reset in that time.
     */
    @Volatile
    private var checking = false

    /** The product's config version in the last check answer. */
    @Volatile
    var productVersion = 0
        private set

    val proxyManager = ProxyManager(this)
    val networkHolder = NetworkHolder(context)
    val dirConfig = DirConfig(context, productId, env, configRootDir)
    /**
     * Property initializers run in order, so networkHolder already exists when its monitor's
     * listener list is shared with stateManager.
     */
    val stateManager = ConfigStateManager(networkHolder.monitor.listeners, logger)
    /**
     * Only the TEST environment takes the key from TestEnv; every other environment hands the
     * downloader an empty key.
     */
    private val signatureKey = if (isDebuggable()) TestEnv.cloudConfigSignatureKey() else ""

    /**
     * Built on first use, which checkItems causes in every checkUpdate. HttpClient, AreaHost and
     * IRetryPolicy must be registered by then, or the !! throws NullPointerException.
     */
    val configDownloader by lazy {
        ConfigDownloader(
            dirConfig, logger, stateManager, getService(HttpClient::class.java)!!, getService(AreaHost::class.java)!!,
            getService(IRetryPolicy::class.java)!!, CheckUpdateRequest(productId, settings), signatureKey, this
        )
    }

    fun warn(msg: String) = logger.warn(TAG, msg)

    fun <T : Any> addService(clazz: Class<T>, impl: T?) {
        if (impl == null) services.remove(clazz) else services[clazz] = impl
    }

    fun <T : Any> getService(clazz: Class<T>): T? = clazz.cast(services[clazz])

    /**
     * Each class maps to the same factory and replaces any earlier mapping; classes with no entry
     * use ConfigFactory.DEFAULT in getConfig.
     */
    fun addFactory(factory: ConfigFactory, vararg classes: Class<*>) = classes.forEach { factories[it] = factory }

    /** Code and type of the config behind [clazz]. */
    fun getConfig(clazz: Class<*>): Pair<String, Int> = (factories[clazz] ?: ConfigFactory.DEFAULT).configInfo(clazz)

    /** The app's networking switch. */
    fun isNetworkEnabled() = getService(INetworkCallback::class.java)?.isNetworkAvailable() == true

    /**
     * Also selects the signature key above.
     */
    fun isDebuggable() = env == CloudEnv.TEST

    /** Runs the start-up round again, so every config is checked, e.g. after their stored versions were dropped. */
    fun reset() = CloudConfigInitializerTask.post(CloudConfigStarter(this))

    /** Runs the check that waited for a host or the network; false when none waited. */
    fun markReady(): Boolean = checkPending.compareAndSet(true, false).also { if (it) reset() }

    /** A response announced the product's config [version]: true when that starts a check (once per version, none during a check). */
    fun onProductVersion(version: Int): Boolean =
        (!checking && version > productVersion && announcedVersion.getAndSet(version) < version).also { if (it) reset() }

    /** Asks the server about every config and downloads, deletes or reports each; false when nothing could be asked. */
    fun checkUpdate(): Boolean {
        // Set first, so resets from onProductVersion are held back for the whole round; the
        // finally clears it on every exit, early returns and exceptions included.
        checking = true
        try {
            // When the networking switch is off, host stays empty and the round ends below as
            // pending.
            val host = if (isNetworkEnabled()) configDownloader.areaHost.resolveHost() else ""
            // Listeners hear the config list even when no host was found, because this runs before
            // the early return.
            stateManager.configListChanged(checkItems())
            val items = checkItems() // the list change may register the host table
            // No host: mark the check pending so markReady can rerun the round; no request is
            // sent.
            if (host.isEmpty()) return false.also { checkPending.set(true) }
            // A failed send is logged, marked pending and reported to the downloader for the
            // items; the round returns false instead of throwing.
            val response = try {
                configDownloader.checkUpdateRequest.send(configDownloader.httpClient, host, items)
            } catch (e: Exception) {
                logger.warn(TAG, "check update failed", e)
                checkPending.set(true)
                configDownloader.onCheckUpdateFailed(items)
                return false
            }
            // Stored before matching and downloading, so later announcements are compared with
            // this value even if the downloads fail.
            productVersion = response.a()
            // && skips downloading when the response does not match the items; both steps must
            // succeed for true.
            return configDownloader.checkResponseMatch(items, response) &&
                configDownloader.downloadConfigs(context, response.b().orEmpty())
        } finally {
            checking = false
        }
    }

    /**
     * Codes come from the declared classes, the factory keys and the proxy manager's configs. They
     * are deduplicated, so two classes that map to one code yield one item. Each item carries the
     * downloader's local version of its code.
     */
    private fun checkItems() = ((configClasses + factories.keys).distinct().map { getConfig(it).first } + proxyManager.configs.keys)
        .distinct().map { a(it, configDownloader.getLocalVersion(it)) }

    /**
     * The task stat's callback passes this item's type, code and version to
     * stateManager.configUpdated; a null field throws from !!.
     */
    override fun createTaskStat(configItem: m): TaskStat {
        val code = configItem.a()!!
        val version = configItem.b()!!
        val type = configItem.f()!!
        return TaskStat(code, version, type) { path -> stateManager.configUpdated(type, code, version, path) }
    }

    /**
     * Random.nextInt(100) is 0..99, so a sampleRatio of 30 records about 30% of events, 0 records
     * none and 100 or more records all. Without a StatisticHandler, nothing is recorded.
     */
    override fun recordEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        if (Random.nextInt(100) < sampleRatio) getService(StatisticHandler::class.java)?.recordCustomEvent(context, categoryId, eventId, map)
    }

    /** Identifies an instance: equal keys share one. */
    data class CloudConfigKey(
        val productId: String,
        val channelId: String,
        val buildNo: String,
        val region: String,
        val adg: String,
        val customParams: Map<String, String>
    )

    /** The app's version, read from the package manager. */
    class ConfigInfoProvider(val context: Context) {
        /**
         * A missing package or any lookup error leaves info null, so versionCode falls back to 0
         * and versionName to "0"; a null versionName also gives "0".
         */
        private val info = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            null
        }
        @Suppress("DEPRECATION")
        val versionCode: Int = info?.versionCode ?: 0
        val versionName: String = info?.versionName ?: "0"

        companion object {
            const val TAG = "ConfigInfoProvider"
        }
    }

    /** What the client tells the server about itself in a check. */
    data class CloudConfigParams(
        val processName: String,
        val countryCode: String,
        val packageName: String,
        val versionCode: Int,
        val buildNo: String,
        val channelId: String,
        val brand: String,
        val osVersion: Int,
        val versionName: String,
        val model: String,
        val adg: Int,
        val preview: Boolean,
        val customParams: Map<String, String>
    )

    companion object {
        private const val TAG = "CloudConfig"

        /**
         * Instances by key, held weakly so an otherwise unreferenced instance can be collected;
         * its entry then remains with a cleared reference.
         */
        val ccMap = ConcurrentHashMap<CloudConfigKey, WeakReference<CloudConfig>>()
    }
}
