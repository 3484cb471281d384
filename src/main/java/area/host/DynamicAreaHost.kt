/*
 * Picks the cloud-config server host for the device's country and checks that it resolves through
 * DNS, falling back to a CN or SEA area host when it does not. initialize stores the CloudConfig,
 * registers a bundled config source built from a classpath or test-environment resource, and
 * attaches a StateListener to the network monitor. Until initialize runs, resolveHost returns the
 * cached currentHost unchanged. refreshHost separately sets targetHost from the config service
 * entity for the country. The listener reruns refreshHost on config updates and list changes, and
 * also once when the network returns after refreshHost deferred through pendingUpdate.
 */
package area.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import sdk.core.cloud.config.ConfigEnvironment.NetworkState
import area.host.ConfigStateManager.CountryUtils
import area.host.ConfigStateManager.NetworkListener
import area.host.api.AreaCode
import area.host.api.AreaHost
import area.host.api.ConfigSource
import com.heytap.nearx.cloudconfig.bean.a as ConfigFile
import area.host.log.LogUtils
import sdk.core.common.util.TaskScheduler
import area.host.util.HostUtils
import com.heytap.env.TestEnv
import common.log.Logger
import java.io.InputStream
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 根据国家码选择并校验云控配置服务域名
 */
class DynamicAreaHost(private val downgradeCallback: (() -> Unit)? = null) : AreaHost {

    /**
     * Taken from the companion's configHost. It names the hardcoded resource, keys the registered
     * ConfigService and filters onConfigUpdated.
     */
    private val configId: String = configHost
    private var cloudConfig: CloudConfig? = null

    /**
     * Set by resolveHostForCountry when the candidate host failed DNS. While true, resolveHost
     * recomputes on every call even if the country is unchanged.
     */
    @Volatile
    private var hostChanged: Boolean = false

    /**
     * Raised by refreshHost when no entity exists for the country. StateListener lowers it with
     * compareAndSet, so only one network event triggers the retry.
     */
    private val pendingUpdate = AtomicBoolean(false)

    private var targetHost: String = ""

    @Volatile
    private var lastCountry: String = ""

    @Volatile
    private var currentHost: String = ""

    override fun resolveHost(): String {
        // Without a config from initialize there is nothing to look up, so the cached value is
        // returned.
        val config = cloudConfig ?: return currentHost

        var nowCountry: String? = config.settings.countryCode
        if (nowCountry.isNullOrEmpty()) {
            // An empty configured country falls back to detection by CountryUtils.
            nowCountry = CountryUtils.getCountryCode(config.context, config.logger)
        }
        // 当前是否有可用网络
        val connected = try {
            val manager = config.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info: NetworkInfo? = manager.activeNetworkInfo
            // Either flag counts as online. Any exception from the system service is logged and
            // treated as offline.
            info != null && (info.isAvailable || info.isConnected)
        } catch (e: Exception) {
            LogUtils.logger?.error("Utils", "isConnectNet", e)
            false
        }

        // When offline or when networking is disabled, the cached host is kept and no DNS lookup
        // is made.
        if (config.isNetworkEnabled() && connected) {
            if (nowCountry == lastCountry) {
                // For the same country, a recompute happens only if the cached host fails
                // HostUtils.hostRegex (for example the initial empty string) or the last check
                // found it unresolvable.
                if (!HostUtils.hostRegex.matches(currentHost) || hostChanged) {
                    lastCountry = nowCountry
                    currentHost = resolveHostForCountry(nowCountry, config)
                }
            } else {
                lastCountry = nowCountry
                currentHost = resolveHostForCountry(nowCountry, config)
            }
        }

        cloudConfig?.logger?.run {
            val sb = StringBuilder()
            sb.append(" 获取当前CDN域名为"); sb.append(currentHost)
            sb.append("  当前国家为"); sb.append(nowCountry)
            sb.append("    联网开关为"); sb.append(config.isNetworkEnabled())
            sb.append("  网络状况为 "); sb.append(connected)
            debug("DynamicAreaHost", sb.toString())
        }
        return currentHost
    }

    private fun resolveHostForCountry(country: String?, config: CloudConfig): String {
        // An exact "CN" or a case-insensitive "OC" maps to cnHost, and every other code maps to
        // configId. So "cn" in lower case goes to configId, because its upper-case form is not
        // "OC".
        val hostOriginal = when (country) {
            cnEntity.name -> cnHost
            else -> when(country!!.toUpperCase()) {
                "OC" -> cnHost
                else -> configId
            }
        }

        // An empty mapped host, such as a parsed URL with no host part, or an empty country gives
        // an empty result.
        if (hostOriginal.isNullOrEmpty() || country.isNullOrEmpty()) return ""

        var hostResolvable = ""
        var exception: Exception? = null

        var hostNow = hostOriginal
        try {
            // Takes the first dot-separated label. Outside debug builds, a label without "cn" gets
            // the country appended; for example "abc.example.com" with "id" becomes
            // "abc-id.example.com". Because replace swaps every occurrence of the label, repeats
            // of it elsewhere in the host change too.
            val cloudConfigPrefix: String = hostNow.split('.')[0]
            if (config.isDebuggable()) hostNow = TestEnv.cloudConfigUrl()
            else if (!cloudConfigPrefix.contains("CN".toLowerCase())) {
                hostNow = hostNow.replace(cloudConfigPrefix, "$cloudConfigPrefix-${country.toLowerCase()}")
            }
        } catch (e: Exception) { exception = e }

        if (exception == null) {
            try {
                config.logger.debug("DynamicAreaHost", "根据国家，当前使用的域名是  $hostNow   ")
                // True means the host did not resolve. resolveHost reads this flag to decide
                // whether to retry.
                hostChanged = !isResolvable(hostNow)
                hostResolvable = when {
                    hostChanged && country != cnEntity.name && country.toUpperCase() != "OC" -> seaEntity.host
                    hostChanged -> when {
                        config.isDebuggable() -> TestEnv.cloudConfigUrl()
                        else -> cnEntity.host
                    }
                    else -> hostNow.ensureHttps()
                }
            } catch (e: Exception) {
                exception = e
                // If the check throws, the unverified hostNow is returned without the https
                // prefix.
                hostResolvable = hostNow
            }
        }

        if (exception != null) config.logger.debug("DynamicAreaHost", "获取CDN域名出现错误  ${exception.message}")
        config.logger.debug("DynamicAreaHost", "域名连通性判断完成，最终使用域名为  $hostResolvable")
        return hostResolvable
    }

    /**
     * Registers the config service under configId and looks up the entity for the country. It then
     * sets targetHost, or returns early through the downgrade callback or the offline deferral.
     */
    fun refreshHost(config: CloudConfig, countryCode: String?, logger: Logger) {
        if (configId.isNotEmpty()) {
            config.proxyManager.register(ConfigService::class.java, configId, 1)
        } else config.logger.warn("Create", "create方法中配置项config_code 参数没有设置，请检查设置...")

        val spec: ConfigService = config.proxyManager.getService(ConfigService::class.java, configId)
        val entity = spec.findEntity(countryCode)
        val hasDefault = entity?.host?.isNotEmpty() == true
        // When a callback exists and there is no entity host, the callback runs and targetHost is
        // left untouched.
        if (downgradeCallback != null && !hasDefault) {
            logger.warn("DynamicAreaHost", "③>> 无默认域名，域名降级失败....")
            downgradeCallback.invoke()
            return
        }

        val verifiedCode = when {
            countryCode.isNullOrEmpty() -> CountryUtils.getCountryCode(config.context, logger)
            else -> countryCode
        }
        if (entity == null) {
            // The flag is raised whenever the entity is missing. Only when the network type is
            // "UNKNOWN" does the method return early, so the listener can rerun it once the
            // network is back.
            pendingUpdate.compareAndSet(false, true)
            if (NetworkState.networkType(config.context) == "UNKNOWN") {
                logger.debug("DynamicAreaHost", "③>> 无网络连接，没有可用的云控更新URL")
                return
            }
        }
        // Precedence: the entity host (with https ensured), then the CN host (or the test URL in
        // debug) for CN/OC, and the SEA host for everything else.
        targetHost = entity?.host?.takeIf(String::isNotEmpty)?.ensureHttps()
            ?: when {
                verifiedCode == cnEntity.name || verifiedCode!!.toUpperCase() == "OC" ->
                    if (config.isDebuggable()) TestEnv.cloudConfigUrl() else cnEntity.host
                else -> seaEntity.host
            }
        logger.debug("DynamicAreaHost", "③>> 当前国家码是： $verifiedCode, 使用的配置更新域名为： $targetHost")
    }

    /**
     * getAllByName performs a blocking DNS lookup on the calling thread. Any failure becomes an
     * empty array, which returns false.
     */
    private fun isResolvable(host: String): Boolean {
        LogUtils.logger?.debug("DynamicAreaHost", " 当前正在检查的host is  $host ", null)
        val addresses: Array<InetAddress> = try {
            InetAddress.getAllByName(host)
        } catch (e: Exception) {
            arrayOf()
        }
        return addresses.isNotEmpty()
    }

    override fun initialize(config: CloudConfig) {
        val logger = config.logger
        // Must be stored first, because resolveHost depends on it.
        cloudConfig = config
        val countryCode: String? = config.settings.countryCode

        // The resource is read fully into memory and closed afterwards. The resulting bytes back
        // the BundledConfigSource.
        openHardcodedConfig(config.isDebuggable(), logger)?.let { source ->
            val configData: ByteArray = source.readBytes()
            config.configSources.add(
                BundledConfigSource(configData, this, config, logger)
            )
            source.close()
        }
        logger.info("DynamicAreaHost", ">>>>> 初始化域名服务，默认国家码为： $countryCode<")
        val monitor = config.networkHolder.monitor
        val listener = StateListener(this, config, countryCode, logger)
        if (!monitor.listeners.contains(listener)) {
            monitor.listeners.add(listener)
        }
    }

    /**
     * 获取Hardcode的配置文件
     */
    private fun openHardcodedConfig(debuggable: Boolean, logger: Logger): InputStream? {
        // Release builds load "hardcode_" plus configId from the class loader, which gives null if
        // it is absent. Debug builds ask TestEnv and map any exception to null.
        val filename = "hardcode_${configId}"
        return when {
            !debuggable -> ConfigStateManager::class.java.classLoader?.getResourceAsStream(filename)
            else -> try {
                TestEnv.cloudConfigResource(filename)
            } catch (e: Exception) {
                logger.verbose("DynamicAreaHost", "无可用hardcode 配置:$filename, $e")
                null
            }
        }
    }

    private fun String.ensureHttps(): String =
        if (startsWith("http")) this else "https://$this"

    /**
     * Hands out the resource bytes captured by initialize. The same array is returned on every
     * call.
     */
    class BundledConfigSource(
        private val data: ByteArray,
        private val holder: DynamicAreaHost,
        config: CloudConfig,
        private val logger: Logger
    ) :
        ConfigSource {
        override fun readBundledConfig(): ByteArray {
            logger.info("DynamicAreaHost", ">>>>> 复制内置域名服务[${holder.configId}] <<<<<<")
            return data
        }
    }

    /**
     * Routes network and config events from the monitor back into refreshHost. It keeps the
     * country and logger that were given to initialize.
     */
    class StateListener(
        private val holder: DynamicAreaHost,
        private val config: CloudConfig,
        private val country: String?,
        private val logger: Logger
    ) : NetworkListener() {
        override fun onNetworkChanged(typeString: String) {
            // Runs only for a known network type after a deferred refresh. On the main looper the
            // work moves to TaskScheduler, and markReady always follows refreshHost.
            if (typeString != "UNKNOWN" && holder.pendingUpdate.compareAndSet(true, false)) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    TaskScheduler.execute(Runnable {
                        holder.refreshHost(config, country, logger)
                        config.markReady()
                    })
                } else {
                    holder.refreshHost(config, country, logger)
                    config.markReady()
                }
            }
        }

        override fun onConfigUpdated(kind: Int, configId: String, version: Int, path: String) {
            // Updates for other config ids are ignored.
            if (configId == holder.configId) {
                holder.refreshHost(config, country, logger)
            }
        }

        /**
         * 当前配置服务的列表变化时，触发更新Host
         */
        override fun onConfigListChanged(configIdList: List<ConfigFile>) {
            // Any change to the list reruns refreshHost, whatever the list contains.
            holder.refreshHost(config, country, logger)
        }
    }

    companion object {
        private val cnEntity = AreaEntity("CN", AreaCode.CN.host())
        private val seaEntity = AreaEntity("SEA", AreaCode.SEA.host())
        /**
         * The host part of the decoded URL built with an empty argument. It is empty when parsing
         * finds no host.
         */
        private val configHost = Uri.parse(HostStrings.buildConfigUrl("")).host ?: ""
        private val cnHost = Uri.parse(HostStrings.buildCnHost()).host ?: ""
    }

    object HostStrings {
        val part1 = intArrayOf(121, 101, 101, 97, 98, 43, 62, 62)
        val part2 = intArrayOf(124, 117, 97, 60, 112, 97, 97, 114, 126, 127, 119)
        val part3 = intArrayOf(121, 116, 104, 101, 112, 97)
        val part4: IntArray = intArrayOf(117, 126, 102, 127, 125, 126, 112, 117)
        val part5: IntArray = intArrayOf(114, 126, 124)
        val part6: IntArray = intArrayOf(117, 125)
        val part7: IntArray = intArrayOf(63)
        val part8: IntArray = intArrayOf(60, 52, 98)
        val part9: IntArray = intArrayOf(60, 114, 127)

        // 每个字节与 0x11 异或后依次拼接
        fun decode(vararg arrays: IntArray): String {
            // The total length of all parts sizes the output buffer.
            var sum = arrays.sumBy { it.size }

            val byte = ByteArray(sum)
            var pos = 0
            for (i in 0 until arrays.size) {
                // Each value is XORed and then truncated to a byte. Parts are copied in argument
                // order.
                val decoded = ByteArray(arrays[i].size) { (arrays[i][it] xor 0x11).toByte() }
                System.arraycopy(decoded, 0, byte, pos, arrays[i].size)
                pos += arrays[i].size
            }

            // Bytes are decoded with the platform default charset.
            return String(byte)
        }

        /**
         * Concatenates the parts in the order listed.
         */
        fun buildCnHost(): String = decode(
            part1, part2, part9, part7, part3, part4, part7, part5
        )

        /**
         * A non-empty argument uses the variant that includes part8 as a String.format pattern. A
         * null or empty argument uses the variant without part8.
         */
        fun buildConfigUrl(string: String?): String = if (string?.isNotEmpty() == true) {
            String.format(decode(
                part1, part2, part8, part7, part3, part6, part7, part5
            ), string)
        } else decode(
            part1, part2, part7, part3, part6, part7, part5
        )
    }
}
