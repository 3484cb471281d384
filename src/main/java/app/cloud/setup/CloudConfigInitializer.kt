/*
 * Builds or reuses a cloud configuration instance for the product id in HeyConfig, then plugs it
 * into HeyCenter. run() picks the environment, clamps the sampling ratio, and chooses a config
 * factory and its entity classes from the IPv6-switcher and app-trace flags. It then looks up a
 * weakly held instance in CloudConfig.ccMap under a key of product id, channel, build number,
 * region and system properties. A live cached instance is checked against the new handlers, with
 * warnings only, and has its config versions cleared. Otherwise a new instance is built, stored in
 * the map, given its services and factory, and started on CloudConfigInitializerTask. Last, header
 * hooks, the IPv6 manager, the trace registry, the network detector, the collector and the
 * observer are attached to the result.
 */
package app.cloud.setup

import android.os.Build
import app.cloudconfig.core.AreaHost
import area.host.CloudConfig
import app.cloudconfig.core.CloudConfigStarter
import app.cloudconfig.core.CloudEnv
import app.cloudconfig.core.api.ConfigFactory
import app.cloudconfig.core.api.EntityAdapter
import app.cloudconfig.core.api.EntityProvider
import app.cloudconfig.core.api.ExceptionHandler
import area.host.api.AreaHost as IAreaHost
import app.cloudconfig.core.api.StatisticHandler
import sdk.core.cloud.config.retry.IRetryPolicy as RetryPolicy
import app.cloudconfig.core.retry.RetryPolicyImpl
import app.cloudconfig.core.task.CloudConfigInitializerTask
import app.zeus.process.ProcessUtils as CloudConfigHelper
import app.cloudconfig.core.util.PropertyReader
import app.cloudconfig.core.util.SysProperty
import sdk.core.cloud.net.HttpClient
import app.cloudconfig.net.INetworkCallback
import common.log.Logger
import app.httpdns.isDebug
import app.net.ipswitcher.ConnectStatListener as Ipv6Manager
import app.ipv6.config.Ipv6ConfigEntity
import app.net.common.api.RequestService as IRequestHandler
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.trace.TraceConfigEntity
import com.heytap.nearx.tap.AppTraceRegistry
import com.heytap.nearx.tap.CloudObserverFactory
import com.heytap.nearx.tap.Collector
import com.heytap.nearx.tap.CollectorFactory
import com.heytap.nearx.tap.NetConfigEntity
import com.heytap.nearx.tap.NetworkDetectorFactory
import com.heytap.nearx.tap.TapConfigEntity
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.TrackException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps no state between runs; each run() builds fresh handler objects, and reuse across runs
 * comes only through CloudConfig.ccMap.
 */
class CloudConfigInitializer(
    private val config: HeyConfig,
    private val center: HeyCenter,
    private val ipv6Manager: Ipv6Manager,
    private val logger: Logger
) : Runnable {
    override fun run() {
        // Stays RELEASE unless the non-blank product id branch finds apiEnv.isDebug() true and
        // switches it to TEST.
        var cloudEnv = CloudEnv.RELEASE
        val ipv6 = config.iPv6Config
        val appTraceConfig = config.appTraceConfig
        val logConfig = config.statConfig
        val apiEnv = config.apiEnv
        val cloudProductId = config.cloudProductId
        val cloudRegion = config.cloudRegion
        val logLevel = config.logLevel
        val channelId = config.channelId
        val builderNum = config.builderNum
        val context = center.context
        // A blank product id yields a null instance, which skips the header, IPv6 and trace
        // hookups below.
        val cloudInstance = if (cloudProductId.isBlank()) {
            null
        } else {
            val netRequest = HeyCenter.getService(IRequestHandler::class.java)
            val httpClient = HttpRequestAdapter(netRequest)

            val defaultConfigFactory = ConfigFactory.DEFAULT
            val dataProviderFactory = EntityProvider.Default.factory
            val entityConverterFactory = AreaHost.ConverterDefaults.factory
            // The adapter list is compared by list equality with a cached instance's list at the
            // entityAdaptFactories check.
            val entityAdaptFactories = CopyOnWriteArrayList<EntityAdapter.Factory>()
            entityAdaptFactories.add(AreaHost.AdapterDefaults.factory)
            val networkCallback: INetworkCallback? = INetworkCallback.DEFAULT
            val areaHost = AreaHost()

            if (apiEnv.isDebug()) {
                cloudEnv = CloudEnv.TEST
            }
            cloudEnv.checkEnv()

            // Empty here; it feeds both the cache key and, through toMap(), the CloudConfigParams
            // of a new instance.
            val systemPropertyMap = ConcurrentHashMap<String, String>()
            val statisticHandler = DefaultStatisticHandler(logConfig)

            // Clamps the ratio to 1..100: 0 becomes 1, 250 becomes 100, and 30 stays 30.
            var sample = logConfig.sampleRatio
            sample = Math.max(1, sample)
            sample = Math.min(sample, 100)
            val logSampling = sample

            //exception handler
            val exceptionHandler = DefaultExceptionHandler(center)

            val configFactory: ConfigFactory
            val factoryClasses: Array<Class<*>>

            // Each branch pairs a factory with its entity classes. Both flags on gives
            // ProxyTranceFactory with four classes, and neither gives DefaultFactory with
            // NetConfigEntity and TapConfigEntity. Every branch lists at least two classes, so the
            // later isNotEmpty() checks all pass.
            if (ipv6.useIpv6Switcher && appTraceConfig.enabled) {
                configFactory = ProxyTranceFactory(ipv6, appTraceConfig)
                factoryClasses = arrayOf(
                    Ipv6ConfigEntity::class.java,
                    TraceConfigEntity::class.java,
                    NetConfigEntity::class.java,
                    TapConfigEntity::class.java
                )
            } else if (ipv6.useIpv6Switcher) {
                configFactory = ProxyFactory(ipv6)
                factoryClasses = arrayOf(Ipv6ConfigEntity::class.java, NetConfigEntity::class.java, TapConfigEntity::class.java)
            } else if (appTraceConfig.enabled) {
                configFactory = TraceFactory(appTraceConfig)
                factoryClasses = arrayOf(TraceConfigEntity::class.java, NetConfigEntity::class.java, TapConfigEntity::class.java)
            } else {
                configFactory = DefaultFactory()
                factoryClasses = arrayOf(NetConfigEntity::class.java, TapConfigEntity::class.java)
            }

            if (cloudProductId.isBlank()) {
                throw IllegalArgumentException("ensure you have set correct product id before use configs!")
            }

            // Puts the product id in the tag, so id "abc" logs as NearX.CloudConfig(abc).
            val logTag = "NearX.CloudConfig($cloudProductId)"
            val cloudLogger = Logger(logLevel, logTag)

            // The fifth field is the string "0", built by 0.toString().
            val cacheKey = CloudConfig.CloudConfigKey(
                cloudProductId,
                channelId,
                builderNum,
                cloudRegion,
                0.toString(),
                systemPropertyMap
            )

            // Both checks are needed because the map holds WeakReferences: an entry can remain
            // after its instance was collected, and that case falls through to building a new one.
            if (CloudConfig.ccMap[cacheKey] != null && CloudConfig.ccMap[cacheKey]!!.get() != null) {

                // The checks below compare this run's fresh objects with the services already
                // registered on the cached instance. A mismatch only logs a warning: no addService
                // call is made here, so the old handlers stay in place.
                val data = CloudConfig.ccMap[cacheKey]!!.get()!!.apply {
                    if (cloudEnv.ordinal != this.env.ordinal) {
                        warn(
                            "you have set different apiEnv with same cloudInstance[$cloudProductId], current env is ${this.env}"
                        )
                    }
                    if (httpClient != getService(HttpClient::class.java)) {
                        warn("you have reset httpClient with cloudInstance[$cloudProductId]")
                    }
                    if (exceptionHandler != getService(ExceptionHandler::class.java)) {
                        warn("you have reset ExceptionHandler with cloudInstance[$cloudProductId]")
                    }
                    if (statisticHandler != getService(StatisticHandler::class.java)) {
                        warn("you have reset StatisticHandler with cloudInstance[$cloudProductId]")
                    }
                    if (networkCallback != null && networkCallback != getService(INetworkCallback::class.java)) {
                        warn("you have reset INetworkCallback with cloudInstance[$cloudProductId]")
                    }

                    if (dataProviderFactory != this.dataProviderFactory) {
                        warn("you have set different dataProviderFactory with same cloudInstance[$cloudProductId]..")
                    }
                    if (entityConverterFactory != this.entityConverterFactory) {
                        warn("you have set different entityConverterFactory with same cloudInstance[$cloudProductId]..")
                    }
                    if (entityAdaptFactories != this.entityAdaptFactories) {
                        warn("you have set different entityAdaptFactories with same cloudInstance[$cloudProductId]..")
                    }
                    // Adds the chosen factory and its classes to the cached instance when it
                    // differs from ConfigFactory.DEFAULT.
                    if (configFactory != defaultConfigFactory && factoryClasses.isNotEmpty()) {
                        this.addFactory(configFactory, *factoryClasses)
                    }
                    if (factoryClasses.isNotEmpty()) {
                        // Maps each entity class to the first element of the pair getConfig
                        // returns, clears the stored versions for those values, then calls reset()
                        // on the instance.
                        configDownloader.clearConfigVersion(factoryClasses.map {
                            getConfig(
                                it
                            ).first
                        })
                        reset()
                    }
                    this.logger.debug("CloudConfig", "use cached cloudConfig Instance...")
                }
                // The cached instance, after the apply block, becomes cloudInstance.
                data
            } else {
                // The new instance is built with the application context rather than
                // center.context itself.
                val tempContext = context.applicationContext

                val configClasses = factoryClasses.toList()

                val deviceInfoProvider = CloudConfig.ConfigInfoProvider(context)
                // A null process name becomes an empty string.
                val processName = CloudConfigHelper.getProcessName(context) ?: ""

                // Defaults to "0" when the PackageManager lookup throws; the error is only logged
                // through SysProperty.logger, if one is set.
                var packageName = "0"
                try {
                    packageName = deviceInfoProvider.context.packageManager
                        .getPackageInfo(deviceInfoProvider.context.packageName, 0).packageName
                } catch (e: Throwable) {
                    SysProperty.logger?.warn(CloudConfig.ConfigInfoProvider.TAG, e.message ?: "getPackageNameError", e)
                }
                val versionCode = deviceInfoProvider.versionCode
                val versionName = deviceInfoProvider.versionName
                // Trims and upper-cases the region, so " cn " becomes "CN"; toUpperCase() uses the
                // default locale.
                val regionName = cloudRegion.trim().toUpperCase()
                val systemProperty = systemPropertyMap.toMap()

                // Reads the preview switch from android.os.SystemProperties by reflection
                val systemPropertiesClass = PropertyReader.sClassSystemProperties
                // Falls back to false when the SystemProperties class is unavailable or the
                // reflective call fails; a failure is only logged.
                val previewEnabled = if (systemPropertiesClass != null) {
                    try {
                        val method = systemPropertiesClass.getMethod(
                            "getBoolean",
                            String::class.java,
                            Boolean::class.javaPrimitiveType
                        )
                        method.invoke(null, "debug.heytap.cloudconfig.preview", false) as Boolean
                    } catch (e: Throwable) {
                        SysProperty.logger?.warn("SysteProperty", e.message ?: "getBooleanError", e)
                        false
                    }
                } else {
                    false
                }

                val cloudCfgParams =
                    CloudConfig.CloudConfigParams(
                        processName,
                        regionName,
                        packageName,
                        versionCode,
                        builderNum,
                        channelId,
                        Build.BRAND,
                        Build.VERSION.SDK_INT,
                        versionName,
                        Build.MODEL,
                        0,
                        previewEnabled,
                        systemProperty
                    )
                val configInstance =
                    CloudConfig(
                        tempContext,
                        cloudEnv,
                        cloudLogger,
                        logSampling,
                        dataProviderFactory,
                        entityConverterFactory,
                        entityAdaptFactories,
                        CopyOnWriteArrayList(),
                        configClasses,
                        cloudProductId,
                        "",
                        cloudCfgParams,
                        false,
                        false
                    )

                // The map holds the instance weakly, so the map entry alone does not keep it
                // alive.
                CloudConfig.ccMap[cacheKey] = WeakReference(configInstance)

                // These service registrations are what a later run's cached path compares its
                // fresh handlers against.
                configInstance.addService(StatisticHandler::class.java, statisticHandler)
                configInstance.addService(ExceptionHandler::class.java, exceptionHandler)
                configInstance.addService(HttpClient::class.java, httpClient)
                configInstance.addService(IAreaHost::class.java, areaHost)
                configInstance.addService(RetryPolicy::class.java, RetryPolicyImpl())
                configInstance.addService(INetworkCallback::class.java, networkCallback)
                if (factoryClasses.isNotEmpty()) {
                    configInstance.addFactory(configFactory, *factoryClasses)
                }
                // The area host is fetched back through getService and initialised with the
                // instance only after all services are registered.
                configInstance.getService(IAreaHost::class.java)?.initialize(configInstance)

                //set logger
                SysProperty.logger = configInstance.logger

                configInstance.apply {
                    // Startup is posted only after the services and factory are in place, so the
                    // starter runs against a fully wired instance.
                    CloudConfigInitializerTask.post(CloudConfigStarter(this))
                }
            }
        }

        // Only a non-null instance gets the response header interceptor and the request header
        // handle.
        cloudInstance?.let { config ->
            center.addResponseHeaderInterceptors(
                ResponseHeaderInterceptor(
                    config,
                    center,
                    cloudProductId
                )
            )
            center.addRequestHeaderHandle(RequestHeaderHandle(config))
        }
        // Reads the same IPv6 config as ipv6 above; both conditions must hold before the manager
        // is initialised.
        if (config.iPv6Config.useIpv6Switcher && cloudInstance != null) {
            ipv6Manager.init(cloudInstance, center, config.cloudProductId)
        }
        if (config.appTraceConfig.enabled && cloudInstance != null) {
            // The trace registry is keyed by product id and given this class's logger, not
            // cloudLogger.
            AppTraceRegistry.get(config.cloudProductId, logger).attach(cloudInstance)
        }
        // With a blank product id, cloudInstance!! throws inside the try, and the empty catch
        // swallows it, so no detector is registered. The listener is registered only after the
        // manager has been created and registered.
        if (config.enableNetDetect) {
            try {
                //Initiate detection class
                val tempNetworkDetectorManager = NetworkDetectorFactory.create(
                    config.context,
                    config.cloudProductId,
                    cloudInstance!!
                )
                center.regComponent(NetworkDetectorManager::class.java, tempNetworkDetectorManager)
                //Initialize the Component
                config.detectListener?.let {
                    center.regComponent(DetectListener::class.java, it)
                }
            } catch (e: Throwable) {
            }
        }
        // A non-blank product id always leaves cloudInstance non-null, either cached or new, so
        // this !! holds; the collector is registered in center before it is attached to the
        // instance.
        if (config.cloudProductId.isNotBlank()) {
            val collectorHandler = CollectorFactory.get(config.cloudProductId)
            center.regComponent(Collector::class.java, collectorHandler)
            collectorHandler.attach(cloudInstance!!)
        }
        if (config.cloudProductId.isNotBlank()) {
            // Same id check as above; the observer for this product id is attached to both the
            // instance and center.
            CloudObserverFactory.get(config.cloudProductId).attach(cloudInstance!!, center)
        }

        // Exception tracking depends only on enableCollector, not on the product id or the cloud
        // instance.
        if (config.enableCollector) {
            TrackException.initExceptionProcess(config.context, HttpStatHelper.APP_CODE)
        }
    }
}
