/*
 * Fetches the list of HTTP DNS server hosts for one host and stores it. The manager's hostNames
 * set keeps two fetches for the same host from running at once. A request goes to the preset
 * server's getHttpDnsServerList path, and the response, or any exception, is wrapped in a
 * DnsResult. On success with a body, each line is parsed into a ServerHostInfo, invalid entries
 * are dropped, and the rest go to the memory cache and the database. The earliest expiry seen is
 * written to shared preferences as the next refresh time, and the outcome is reported through
 * statHelper when one is set.
 */
package app.dns.host

import app.httpdns.util.orZero
import app.httpdns.util.toNonNull
import app.net.common.api.AppInfoService
import app.net.common.api.RequestService
import app.httpdns.common.time.TimeSource
import app.net.core.http.HttpRequest
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.ConcurrentHashMap

/**
 * A Runnable, so it can be handed to an executor; deviceRegion is stored with each parsed entry
 * and passed on to the database update.
 */
internal class ServerHostUpdateTask(
    private val manager: HttpDnsManager,
    private val host: String,
    private val deviceRegion: String?
) : Runnable {

    override fun run() {
        // manager.apply makes the manager's members, such as envConfig, logger, spConfig,
        // cacheLoader and databaseHelper, usable without a prefix for the whole run.
        manager.apply {
            // hostNames marks hosts with a fetch in progress, so a second task for the same host
            // returns at once. The add is the check, in one step.
            if (!hostNames.add(host)) return

            try {
                val url = DefaultServerHost.presetHost(envConfig) + "/getHttpDnsServerList" +
                        "?region=${envConfig.region}"

                val headers = ConcurrentHashMap<String, String>()
                val params = ConcurrentHashMap<String, String>()
                val extras = ConcurrentHashMap<String, Int>()
                // One default timeout feeds the connect, read and write keys; a zero or negative
                // value leaves all three keys out of extras.
                HttpDnsManager.defaultTimeout.apply {
                    if (this > 0)
                        extras["OKHTTP_CONNECT_TIME_OUT"] = this
                    if (this > 0)
                        extras["OKHTTP_READ_TIME_OUT"] = this
                    if (this > 0)
                        extras["OKHTTP_WRITE_TIME_OUT"] = this
                }

                headers["Connection"] = "Close"
                headers["Accept-Security"] = "v2"
                headers["Package-Name"] = HeyCenter.getService(AppInfoService::class.java)!!.getPackageName()
                // A host given with an https: scheme, in any letter case, sets the forceHttps
                // header.
                if (host.startsWith("https:", true))
                    headers["forceHttps"] = "1"

                logger.debug("DnsServerHost.Manager", "request host server. url:$url ,header:$headers")

                // 响应头中的httpdns_debug_port，在非https时用于替换端口调试
                var debugPort: Int? = null
                val dnsResult = try {
                    // A blank url is turned into an exception, so it ends in the same failed
                    // DnsResult path as a network error.
                    if (url.isNotEmpty()) {
                        val request = HttpRequest(url, headers, params, extras, null)
                        val response =
                            (HeyCenter.getService(RequestService::class.java) as RequestService).doRequest(request)

                        // A missing or non-numeric header leaves debugPort null, which turns off
                        // the port override further down.
                        debugPort = response.headers["httpdns_debug_port"]?.toIntOrNull()
                        DnsResult.of("DnsServerHost.Manager", url, response, true, envConfig, logger)
                    } else {
                        throw IllegalArgumentException("make sure you have correct url ..., current is null")
                    }
                } catch (e: Exception) {
                    logger.error("DnsServerHost.Client", "request server ip failed", e)
                    // Any exception, including the one thrown for a blank url, becomes an
                    // unsuccessful result whose message is the exception text.
                    DnsResult(false, null, e.toString())
                }
                if (dnsResult.success) {
                    statHelper?.reportHttpDns(
                        true,
                        "/getHttpDnsServerList",
                        "",
                        envConfig.region,
                        deviceResource.deviceInfo.adg(),
                        dnsConfig.aug(),
                        dnsResult.message.toNonNull()
                    )
                    val body = dnsResult.body
                    if (!body.isNullOrEmpty()) {
                        //success
                        val currentTime = TimeSource.now()
                        //update expired at
                        spConfig.edit().putLong("server_host.expired_at$host", currentTime + 5 * 60 * 1000).apply()
                        val serverHosts = mutableListOf<ServerHostInfo>()
                        // A one-element array, so the lambdas below can lower the minimum;
                        // Long.MAX_VALUE means no expiry has been seen yet.
                        val expired = longArrayOf(Long.MAX_VALUE)
                        // Splits on LF or CRLF, and each line is host,seconds,flag: "h1,600,1"
                        // gives host h1, expiredAt now + 600000 ms, scheme https and port 443,
                        // while a flag of 0 gives http and port 80.
                        body.split(Regex("\\r?\\n"))
                            .map {
                                ServerHostInfo(
                                    host,
                                    deviceRegion.toNonNull()
                                ).apply {
                                    // Trailing empty fields are dropped first, so "h1,600," keeps
                                    // only two fields and the line is skipped.
                                    val params = it.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                                    if (params.size < 3) {
                                        return@map null
                                    }
                                    try {
                                        this.host = params[0]
                                        val duration = params[1].toInt()
                                        // A zero or negative duration, or any field that fails
                                        // toInt, turns the line into null.
                                        if (duration <= 0) {
                                            return@map null
                                        }
                                        val expiredAt = duration * 1000 + TimeSource.now()
                                        val flag = params[2].toInt()
                                        this.expiredAt = expiredAt
                                        this.scheme = if (flag == 1) "https" else "http"
                                    } catch (e: Throwable) {
                                        return@map null
                                    }
                                    this.port = if ("https" == this.scheme) 443 else 80
                                    this.weight = 1
                                }
                            }
                            .filter {
                                // Drops nulls and entries whose isValid check fails, so the !!
                                // calls in the next step never meet null.
                                it?.isValid() ?: false
                            }
                            .map {
                                // The debug port replaces the scheme-based port only when the
                                // environment is not HTTPS and the response carried the header.
                                if (!envConfig.isHttps && debugPort != null) {
                                    //test port
                                    it!!.port = debugPort.orZero()
                                }
                                serverHosts.add(it!!)
                                if (expired[0] > it.expiredAt) {
                                    expired[0] = it.expiredAt
                                }
                            }
                        if (serverHosts.isNotEmpty()) {
                            cacheLoader.memCache().put(host, serverHosts)
                            databaseHelper.updateServerHostList(host, serverHosts, deviceRegion)
                            // The list that the database returns is checked as well, so the saved
                            // expiry can come from stored entries and not only from this response.
                            val hosts = databaseHelper.queryServerHostList()
                            if (hosts != null) {
                                hosts.forEach {
                                    if (it.expiredAt < expired[0]) {
                                        expired[0] = it.expiredAt
                                    }
                                }
                            }
                            // Written only when some entry lowered the minimum; otherwise the
                            // five-minute value stored earlier stays.
                            if (expired[0] != Long.MAX_VALUE) {
                                spConfig.edit().putLong("server_host.expired_at$host", expired[0]).apply()
                            }
                        }
                    } else {
                        logger.info(
                            "DnsServerHost.Manager",
                            "updateServerHostThread " + "success but body empty. msg:" + dnsResult.message.toNonNull()
                        )
                    }
                } else {
                    //failed
                    statHelper?.reportHttpDns(
                        false,
                        "/getHttpDnsServerList",
                        "",
                        envConfig.region,
                        deviceResource.deviceInfo.adg(),
                        dnsConfig.aug(),
                        dnsResult.message.toNonNull()
                    )
                    logger.warn("DnsServerHost.Manager", "updateServerHostThread failed. msg:" + dnsResult.message.toNonNull())
                }
            } finally {
                // The host is removed on every path, also when a step throws, so later tasks can
                // fetch it again.
                hostNames.remove(host)
            }
        }
    }
}
