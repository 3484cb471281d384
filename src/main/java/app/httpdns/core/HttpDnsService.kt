/*
 * Connects HTTP DNS features to HeyCenter. The constructor builds one shared DnsContext, a
 * whitelist logic and, when HTTP DNS is enabled, a GSLB union logic, and registers lookup
 * interceptors built on them. Each outgoing request gets TAP-SET, TAP-GSLB, LOCAL-DNS and
 * Route-Data headers. Any response carrying TAP-GSLB is passed to a lazily created
 * GslbCommandHandler. As a DnsEventListener it also receives connection outcomes, marks the
 * matching cached IPs, saves them, and refreshes a host's addresses when none of them remain
 * available.
 */
package app.httpdns.core

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.heytap.common.iinterface.IDevice
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import app.httpdns.common.api.DnsEventListener
import app.httpdns.common.api.IpAddressVerifier
import app.httpdns.common.api.RequestHeaderHandler
import app.httpdns.common.api.ResponseHeaderInterceptor
import app.httpdns.common.time.TimeSource
import app.httpdns.stat.StatCollector
import app.httpdns.core.allnet.AllNetConfig
import app.httpdns.core.allnet.AllNetDns
import gslb.command.GslbCommandHandler
import app.httpdns.core.stat.DnsStatReporter
import app.httpdns.core.unit.DnsUnitStore
import app.dns.host.DnsServiceClient
import app.dns.host.HttpDnsManager
import app.dns.host.ServerHostHolder
import app.httpdns.core.whitelist.LookupInterceptor
import app.httpdns.core.whitelist.WhiteListLogic
import java.util.concurrent.ExecutorService

/**
 *@Description HttpDns 服务
 */
class HttpDnsService(
    private val heyCenter: HeyCenter,
    private val env: DnsEnvironment,
    private val httpDnsConfig: HttpDnsConfig,
    private val allnetDnsConfig: AllNetConfig,
    private val dnsDao: HttpDnsDao,
    private val spConfig: SharedPreferences,
    private val statCollector: StatCollector?,
    private val ioExecutor: ExecutorService?
) : DnsEventListener {
    /**
     * Built during construction, before the properties below that need it. The `!!` throws if
     * HeyCenter has no IDevice component. The injected executor is used when given, otherwise the
     * HeyCenter IO pool.
     */
    @JvmField val dnsContext = let {
        DnsContext(
            heyCenter.getContext(),
            heyCenter.getLogger(),
            spConfig,
            heyCenter.getComponent(IDevice::class.java)!!,
            ioExecutor ?: HeyCenter.getIOExcPool()
        )
    }
    private val serverHostManager =
        HttpDnsManager(env, httpDnsConfig, dnsContext, dnsDao, heyCenter.getComponent(
            HttpStatHelper::class.java))

    // 需在白名单逻辑之前初始化
    private val serverHostService by lazy {
        // First read comes from whiteListLogic's initializer through dnsService(), so
        // serverHostManager, declared above, is already set by then.
        val httpServerHolder = ServerHostHolder.create(env, serverHostManager)

        DnsServiceClient(env, dnsContext.logger, statCollector, httpServerHolder)
    }

    /**
     * 白名单逻辑
     */
    internal val whiteListLogic = let {
        // Calling dnsService() here forces serverHostService to initialize.
        WhiteListLogic(env, httpDnsConfig, dnsContext, dnsDao, dnsService(), heyCenter.getComponent(
            HttpStatHelper::class.java))
    }
    /**
     * Gslb dns Local
     */
    @JvmField internal var gslbDnsLogic: DnsUnionLogic? = null

    /**
     * The handler is built on the first getGslbHelper() call, which is the first request-header or
     * response-header callback.
     */
    private val gslbHelperLazy = lazy {
        GslbCommandHandler(this)
    }

    init {
        // Runs on the context executor, so the constructor does not wait for the built-in
        // whitelist to load.
        dnsContext.execute {
            whiteListLogic.setInnerWhiteList(httpDnsConfig.dnList)
        }
        heyCenter.addLookupInterceptors(LookupInterceptor(whiteListLogic, logger = heyCenter.getLogger()))

        // When HTTP DNS is disabled, gslbDnsLogic stays null and every `?.` use below falls back
        // to its default.
        if(httpDnsConfig.enableHttpDns) {
            gslbDnsLogic = DnsUnionLogic(env, httpDnsConfig, dnsContext, dnsDao, dnsService(), heyCenter.getComponent(
                HttpStatHelper::class.java))
            heyCenter.addLookupInterceptors(DnsCombineInterceptor(gslbDnsLogic!!, logger = heyCenter.getLogger(),
                allnetDnsConfig.enable))

            DnsUnitStore(httpDnsConfig, dnsContext, dnsDao, heyCenter.getComponent(HttpStatHelper::class.java))
            DnsStatReporter(httpDnsConfig, dnsContext, dnsDao)
        }

        if(allnetDnsConfig.enable) {
            // Sets up the AllNetDns singleton, which later code reaches through
            // AllNetDns.instance.
            AllNetDns.getInstance(dnsContext.context,
                allnetDnsConfig.region,
                allnetDnsConfig.appId,
                allnetDnsConfig.appSecret,
                executor = ioExecutor ?: HeyCenter.getIOExcPool())
        }

        heyCenter.addRequestHeaderHandle(object : RequestHeaderHandler {
            override fun getHeaders(url: String): Map<String, String> {
                val uri = Uri.parse(url)
                val host = uri.host

                // A URL with no host gets no extra headers at all.
                if(host.isNullOrEmpty())
                    return mapOf()

                val reqHeadMap = mutableMapOf<String, String>()

                // 未强制使用本地 DNS 时才带上 TAP-SET
                if(!dnsContext.prefs.getBoolean("gslb_force_local_dns_${host}", false)) {
                    // The header is sent empty unless GSLB holds a unit set for the host that
                    // differs from the default. For example, a host mapped to the default set
                    // still sends TAP-SET with an empty value.
                    reqHeadMap["TAP-SET"] = ""
                    val dnSet = gslbDnsLogic?.getDnUnitSet(host)
                    if(dnSet != null) {
                        if(dnSet != DnsUnitStore.defaultDnUnitSet) {
                            reqHeadMap["TAP-SET"] = dnSet
                        }
                    }
                }

                val gslbHelper = getGslbHelper()
                val gslbMap = mutableMapOf<String, String>()
                gslbMap["TAP-GSLB"] = ""
                // The value is the host version and global version joined by a comma, for example
                // "3,7".
                gslbMap["TAP-GSLB"] = "${gslbHelper.getHostVersion(host)},${gslbHelper.globalVersion}"

                // This is the same per-host force-local flag that suppresses TAP-SET above, here
                // read through the helper's prefs.
                if(gslbHelper.prefs.getBoolean("gslb_force_local_dns_${host}", false)) {
                    gslbMap["LOCAL-DNS"] = "1"
                }

                reqHeadMap.putAll(gslbMap)

                // Data 头埋点
                val dataStr = "1" +
                        "\u0001" + dnsContext.deviceInfo.deviceId() +
                        "\u0001" + httpDnsConfig.appId +
                        "\u0001" + dnsContext.deviceInfo.romVersion() +
                        "\u0001" + dnsContext.deviceInfo.packageName() +
                        "\u0001" + httpDnsConfig.appVersion +
                        "\u0001" + httpDnsConfig.regionCode()

                reqHeadMap["Route-Data"] = Base64.encode(
                    dataStr.toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                ).toString(Charsets.UTF_8)
                return reqHeadMap
            }
        })

        heyCenter.addResponseHeaderInterceptors(object : ResponseHeaderInterceptor {
            override fun intercept(url: String, headerGet: (String) -> String?) {
                // 收集 Gslb 回传的数据
                headerGet("TAP-GSLB")?.let {
                    val gslbHelper = getGslbHelper()
                    gslbHelper.handleGslbCommand(Uri.parse(url), it)
                }
            }
        })
    }

    override fun addWhiteHost(host: String) {
        whiteListLogic.addWhiteList(host)
    }

    override fun reportHttpResult(
        url: String,
        ip: String,
        netType: Int,
        httpCat: Boolean,
        success: Boolean,
        error: String
    ) {
        // 如果 AllNet 接入的话回传 HTTP 评测数据
        if(netType == 2) {
            // Only results with netType 2 are forwarded, and only when AllNet is enabled. The
            // boolean httpCat is stored in httpCode.
            val result = DnsResult().apply {
                this.success = success
                httpCode = httpCat
                errorDetailInfo = error
            }
            if(allnetDnsConfig.enable) {
                AllNetDns.reportResult(allnetDnsConfig.resultListener, url, ip, result)
            }
        }
    }

    override fun onConnectResult(host: String, reqPort: Int?, connIp: String, success: Boolean, errorMsg: String) {
        // Outcomes for hosts outside the whitelist are dropped.
        if(!isWhiteHost(host))
            return

        // If there is no GSLB logic or no cached info, a fresh AddressInfo is built for the host
        // with the device carrier, or "" when the carrier is null.
        val addressInfo = gslbDnsLogic?.getAddressInfo(host) ?: AddressInfo(
            host,
            1,
            dnsContext.deviceInfo.carrier() ?: ""
        )
        val carrier = dnsContext.deviceInfo.carrier()
        val dnSet = gslbDnsLogic?.getDnUnitSet(host) ?: ""

        // Keeps IPs whose carrier matches the device and whose resolved addresses include connIp.
        // Entries with a null inetAddressList never match. The port filter applies only when
        // reqPort is given.
        val ips = addressInfo.ipList.filter {
            it.carrier.contains(carrier) && it.inetAddressList?.map { it.hostAddress }?.contains(connIp) ?: false
        }.filter {
            reqPort == null || reqPort == it.port
        }.mapNotNull {
            // On success each match becomes latelyIp, so the last match wins, and it is written
            // only if markSuccess() returns true. On failure every match is marked failed and
            // written.
            if(success) {
                addressInfo.latelyIp = it

                if(it.markSuccess()) {
                    dnsContext.logger.info("HttpDnsCore", "mark ip success:$it")
                    it
                } else null
            } else {
                it.markFailed(1, TimeSource.now(), errorMsg)
                dnsContext.logger.warn("HttpDnsCore", "mark IP failed:$it")
                it
            }
        }

        // The list may be empty when nothing matched or nothing changed.
        dnsDao.writeIpLists(ips)

        /**
         * 进行反查, 当前所有 IP 没有可用 IP 则进行 DnsUnion 反查重新纠正本地缓存
         */
        dnsContext.execute {
            // A successful connection never triggers a refresh, even if no address is available.
            if(!addressInfo.isAddressAvailable()) {
                if(success)
                    return@execute

                dnsContext.logger.warn("HttpDnsCore", "refresh dns dnSet ${dnSet}" +
                        " for has not available ip info")
                // When requireDnSet is on, an empty unit set blocks the refresh.
                if(!httpDnsConfig.requireDnSet || dnSet.isNotEmpty()) {
                    gslbDnsLogic?.refreshAddressInfo(addressInfo, actionBefore = EmptyActionLocal)
                }
            }
        }
    }

    /**
     * Returns 0 when HTTP DNS is off, 1 for whitelisted hosts and 0 for IP literals. With AllNet
     * on, it returns 1 only when the instance exists, is enabled and allNetMode is set. A missing
     * instance becomes 0 through the trailing elvis.
     */
    override fun getDnsType(host: String): Int {
        if(!httpDnsConfig.enableHttpDns)
            return 0

        val verifier = HeyCenter.getService(IpAddressVerifier::class.java)

        return when {
            isWhiteHost(host) -> {
                1
            }
            verifier != null && verifier.verifyAsIpAddress(host) -> {
                0
            }
            allnetDnsConfig.enable -> {
                AllNetDns.instance?.run {
                    if(enabled && AllNetDns.allNetMode)
                        1
                    else
                        0
                }
            }
            else -> {
                null
            }
        } ?: 0
    }

    fun isWhiteHost(host: String): Boolean {
        return whiteListLogic.isInWhiteList(host)
    }

    /**
     * The first call creates serverHostService.
     */
    private fun dnsService(): DnsServiceClient {
        return serverHostService
    }

    fun getGslbHelper(): GslbCommandHandler {
        return gslbHelperLazy.value
    }
}
