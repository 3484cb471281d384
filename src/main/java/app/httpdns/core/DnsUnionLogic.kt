/*
 * Keeps per-host HTTP DNS results, picks IPs from them and refreshes them from the DNS service.
 * selectIpList reads the stored AddressInfo, filters entries by port, carrier, unit set and recent
 * failure, puts the best pick first and turns the entries into InetAddress values. Its code tells
 * the caller whether and how to refresh. refreshHost and refreshAddressInfo fetch the unit set and
 * IP list through dnsServiceClient, parse them with DomainUnitRequestParser and parseIpInfo, then
 * update the memory caches of dnsUnitStore and dnsStore and the database. inProgressHosts is
 * shared across threads so that only one refresh per host-and-carrier key runs at a time.
 */
package app.httpdns.core

import app.dns.host.DnsResult
import app.dns.host.DnsServiceClient
import app.dns.host.RequestBuilder
import app.httpdns.common.time.TimeSource
import app.httpdns.base.ItemPicker
import com.heytap.common.Logger
import kotlin.random.Random
import app.httpdns.core.stat.DnsQuery
import app.httpdns.core.stat.DnsStatReporter
import app.httpdns.core.unit.DnsUnitStore
import app.util.common.NetUtils
import app.httpdns.util.toBytes
import app.httpdns.util.toNonNull
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CopyOnWriteArrayList

internal class DnsUnionLogic(val dnsEnv: DnsEnvironment,
                    val dnsConfig: HttpDnsConfig,
                    val deviceResource: DnsContext,
                    val databaseHelper: HttpDnsDao,
                    val dnsServiceClient: DnsServiceClient,
                     val httpStatHelper: HttpStatHelper?) {


    /**
     * Holds the host-to-unit-set memory cache that getDnUnitSet reads and refreshAddressInfo
     * rewrites.
     */
    val dnsUnitStore = DnsUnitStore(dnsConfig, deviceResource, databaseHelper,httpStatHelper)

    /**
     * Holds the AddressInfo memory cache keyed by host and carrier, which both selection and
     * refresh update.
     */
    val dnsStore = DnsStatReporter(dnsConfig, deviceResource, databaseHelper)

    val logger: Logger by lazy { deviceResource.logger }

    /**
     * Cache keys of refreshes now running. ConcurrentSkipListSet makes add and remove atomic
     * across the caller thread and the executor.
     */
    val inProgressHosts = ConcurrentSkipListSet<String>()

    fun getDnUnitSet(host: String):String?{
        return dnsUnitStore.getUnitSet(host)
    }

    fun getAddressInfo(host: String): AddressInfo? {
        return dnsStore.getAddressInfo(host)
    }

    /**
     * Returns a code, the IPs to try and a deferred action. Code 0 is a fresh hit. Code 2 means
     * every matching IP has expired, but they are still returned. Code 1 means nothing is usable.
     * The action is a no-op except for code 2, where it writes the pruned AddressInfo to the
     * database. The caller hands it to the async refresh so that the write runs off the request
     * thread. A query without a port counts as port 80.
     */
    fun selectIpList(dnsIndex: DnsQuery,dnUnitSet: String): Triple<Int, List<IpInfo>, () -> Unit> {
        val emptyAction: () -> Unit = {}
        val matchIpInfo = mutableListOf<IpInfo>()
        val carrier: String = deviceResource.deviceInfo.carrier()

        // When nothing is stored for the host, it falls back to a new AddressInfo for the host and
        // the current carrier.
        val ipAddressInfo = getAddressInfo(dnsIndex.host)?: AddressInfo(dnsIndex.host, 1, carrier.toNonNull())
        val ipInfoList = ipAddressInfo.ipList
        val lateIp = ipAddressInfo.latelyIp

        // Fast path: if the most recently used IP still matches port, unit set and carrier and has
        // not expired, it is returned alone with code 0 and no InetAddress work. Otherwise the
        // full list is scanned.
        if (lateIp != null && lateIp.isUsable(dnsIndex.port ?: 80, dnUnitSet, carrier)) {
            matchIpInfo.add(lateIp)
            if (!lateIp.isExpire && matchIpInfo.size > 0) {
                logger.d("DnsUnionLogic", "late Ip cache hit :$matchIpInfo")
                return Triple(0, matchIpInfo, emptyAction )
            }
        }
        var code = 0
        matchIpInfo.clear()
        val tempData = ArrayList<IpInfo>()
        // Only entries stored with port 0 pass isUsable here. Each one gets a copy carrying the
        // request port. The copy is dropped again if any stored entry already has that IP, that
        // port and the carrier with a compatible unit set. Example: an entry a on port 0 and a
        // request on 443 add an a:443 copy unless one exists.
        ipInfoList.forEach {
            if (it.isUsable(0,dnUnitSet, carrier)) {

                    val connectIpInfo = IpInfo(it.host, it.dnsType, it.ttl, it.carrier, it.ip, dnsIndex.port ?: 80,
                        it.weight, it.dnUnitSet, it.failCount, it.failTime, it.failMsg, it.expire,
                        it.inetAddress, it.inetAddressList)
                    tempData.add(connectIpInfo)
                    ipInfoList.forEach { ipInfo ->
                        val sameIp = it.ip == ipInfo.ip && (dnsIndex.port ?: 80) == ipInfo.port && ipInfo.carrier.equals(carrier.toNonNull(), ignoreCase = true)
                        val sameDnUnit = if (dnUnitSet.isNotEmpty()) ipInfo.dnUnitSet.let { it ==  null || it.isBlank() || it.toNonNull().equals(dnUnitSet, ignoreCase = true) } else true
                        if (sameIp && sameDnUnit) {
                            tempData.remove(connectIpInfo)
                        }
                }
            }
        }
        // New copies are appended to the stored list and written to both the database and the
        // memory cache.
        if (tempData.size != 0) {
            ipAddressInfo.ipList.addAll(tempData)
            databaseHelper.saveAddressInfo(ipAddressInfo)
            val cacheKey = dnsStore.cacheKey(ipAddressInfo.host, ipAddressInfo.carrier)
            dnsStore.cache().memCache().put(cacheKey, listOf(ipAddressInfo))
        }
        // 过滤carrier dnsUnit
        val carrierIpList = ipInfoList.filter {
            it.isUsable(dnsIndex.port ?: 80, dnUnitSet, carrier)
        }

        // Prefers ItemPicker's choice among unexpired IPs, falling back to the first one. When all
        // are expired it picks among every carrier match. The pick goes first and the other
        // matches follow in stored order.
        val unExpireIps = carrierIpList.filter {
            !it.isExpire
        }

        val bestLocalIpInfo = if (unExpireIps.isNotEmpty()) {
            ItemPicker.pick(unExpireIps) ?: unExpireIps.first()
        } else if (carrierIpList.isEmpty()) {
            // 过滤后无可用IP
            null
        } else {
            (ItemPicker.pick(carrierIpList)) ?: unExpireIps.first()
        }
        // ip调度选择后,集合排序，最优ip放置第一位
        if (bestLocalIpInfo != null) {
            matchIpInfo.add(bestLocalIpInfo)
            carrierIpList.forEach {
                if (bestLocalIpInfo != it) {
                    matchIpInfo.add(it)
                }
            }
        }
        // 全部过期: 清理过期ip, 返回 code 2 由调用方异步刷新
        var action: (() -> Unit)? = null
        // Expired-only case: entries whose expire time has passed are removed from the stored list
        // and the memory cache now. The database write is deferred into the returned action, and
        // the expired matches are still returned to this caller.
        if (matchIpInfo.isNotEmpty() && unExpireIps.isEmpty()) {
            logger.d("DnsUnionLogic", "all match ip expire:$carrierIpList")
            code = 2
            val removeList = ArrayList<IpInfo>()
            ipAddressInfo.ipList.forEach {
                if (it.expire < TimeSource.now()) {
                    removeList.add(it)
                }
            }
            ipAddressInfo.ipList.removeAll(removeList)
            val cacheKey = dnsStore.cacheKey(ipAddressInfo.host, ipAddressInfo.carrier)
            dnsStore.cache().memCache().put(cacheKey, listOf(ipAddressInfo))
            action = {
                databaseHelper.saveAddressInfo(ipAddressInfo)
            }
        }
        val hasCachedElement = matchIpInfo.isNotEmpty()
        if (hasCachedElement) {
            logger.d("DnsUnionLogic", "ip list cache hit :ip info $matchIpInfo")
            // Literal IPs keep their order, so the pick stays first if it is one. Non-IP names are
            // shuffled and placed after them.
            var matchList: List<IpInfo> = matchIpInfo
            if (!matchIpInfo.isNullOrEmpty()){
                val ipList = matchIpInfo.filter {
                    NetUtils.isValidIp(it.ip)
                }.toMutableList()
                val cnameList = matchIpInfo.filter { !NetUtils.isValidIp(it.ip) }.toMutableList()

                // 执行打乱顺序操作
                val result = ipList.apply { addAll(cnameList.shuffled(Random)) }
                for (info in result) {
                    var resolved = false
                    try {
                        // IPv6 and IPv4 literals become InetAddress objects without a DNS lookup,
                        // and any addresses already set are kept. Other names are looked up with
                        // the system resolver and overwrite the stored addresses.
                        if (NetUtils.isIpv6(info.ip)) {
                            val inetAddress = InetAddress.getByAddress(info.host, info.ip.toBytes())
                            if (info.inetAddress ==null){
                                info.inetAddress = inetAddress
                            }
                            if (info.inetAddressList == null){
                                info.inetAddressList = CopyOnWriteArrayList(listOf(inetAddress))
                            }
                        } else if (!NetUtils.isIpv4(info.ip)) {
                            val inetList =
                                InetAddress.getAllByName(info.ip)?.toList() ?: emptyList()
                            if (inetList.isNotEmpty()){
                                info.inetAddress = inetList.first()
                                info.inetAddressList = CopyOnWriteArrayList(inetList)
                                resolved = true
                            }
                        } else {
                            val inetAddress = InetAddress.getByName(info.ip)
                            if (info.inetAddress ==null){
                                info.inetAddress = inetAddress
                            }
                            if (info.inetAddressList == null){
                                info.inetAddressList = CopyOnWriteArrayList(listOf(inetAddress))
                            }
                        }
                    } catch (e: UnknownHostException) {
                        // A failed lookup is only logged. The filter below then drops the entry
                        // unless it already held addresses.
                        logger.e("DnsUnionLogic", "create inetAddress fail " + info.ip)
                    }
                    // 域名解析成功后不再继续解析
                    if (resolved) {
                        break
                    }
                }

                // Keeps only entries with at least one address. Example: for [a, n1, n2], where n1
                // resolves, the loop stops at n1, so n2 is dropped unless it was resolved before.
                matchList = result.filter {it.inetAddressList != null && it.inetAddressList!!.isNotEmpty()}
            }
            if (matchList.isEmpty()) {
                logger.d("DnsUnionLogic", "cname list can not be explained")
            }
            // A non-empty match that resolves to nothing still returns its code, 0 or 2, with an
            // empty list.
            return Triple(code, matchList, action ?: emptyAction)

        } else {
            logger.d("DnsUnionLogic", "ip list cache not hit")
        }

        // Code 1: nothing matched. The action can only be the no-op here, because it is set only
        // when there are matches.
        return Triple(1, emptyList(), action ?: emptyAction)
    }


    /**
     * Runs actionBefore and then action on one thread, so a save deferred by selectIpList finishes
     * before the refresh that follows it. The Boolean from realWork is dropped.
     */
    class ActionRunner(private val actionBefore: ()->Unit, private val action: ()->Unit): Runnable {
        override fun run() {
            actionBefore()
            action()
        }
    }

    /**
     * Fetches the unit set and IPs for addressInfo's host and stores them. With blockRequest it
     * runs actionBefore and the work on the calling thread and returns the result. Otherwise it
     * queues both on deviceResource.executor and returns false at once.
     */
    fun refreshAddressInfo(
        addressInfo: AddressInfo,
        hasRandomTime: Boolean = false,
        blockRequest: Boolean = true,
        refreshSet: Boolean = false,
        actionBefore: ()->Unit
    ): Boolean {
        fun realWork(): Boolean {
            val cacheKey = dnsStore.cacheKey(addressInfo.host,addressInfo.carrier)
            // Stays null when another refresh already holds the key or the service gives no
            // response, so realWork then returns false.
            var changeIpList: Pair<String?, List<IpInfo>?>? = null
            // Skips the refresh when one is already running for the same host and carrier key. The
            // add is the claim, so only one thread passes this check.
            if (inProgressHosts.add(cacheKey)) try {

                val carrier = deviceResource.deviceInfo.carrier()
                if (hasRandomTime) {
                    // Delays the background refresh by one second before the request.
                    Thread.sleep(1000L)
                }
                val typeUrl = "/v2/d"
                // dn is the host, and set is the stored unit set, or DnsUnitStore.defaultDnUnitSet
                // when none is stored. aug is sent only when non-empty. EntityHasIps is set as the
                // validator and DomainUnitRequestParser maps the result.
                val response = dnsServiceClient.request(
                    RequestBuilder<Pair<DomainUnitEntity?, List<IpInfo>>?>(
                        typeUrl,
                        true, null, null, 12
                    )
                        .setValidator(EntityHasIps)
                        .mapResult(DomainUnitRequestParser(this,typeUrl, addressInfo, addressInfo.host, carrier))
                        .apply {
                            param["dn"] = addressInfo.host.toNonNull()
                            addParam("region", dnsEnv.region)
                            addParam("adg", deviceResource.deviceInfo.adg())
                            val localUnitSet = dnsUnitStore.getUnitSet(addressInfo.host.toNonNull())
                            if (localUnitSet.isNullOrEmpty()) {
                                addParam("set", DnsUnitStore.defaultDnUnitSet)
                            } else {
                                param["set"] = dnsUnitStore.getUnitSet(addressInfo.host.toNonNull()).toString()
                            }
                            addParam("refreshSet", refreshSet.toString())
                            val aug = dnsConfig.aug()
                            if (aug.isNotEmpty()) {
                                addParam("aug", aug)
                            }
                        }
                )

                if (response != null) {
                    /* 写库 */
                    val entity = response.first
                    if (entity != null) {
                        // The unit memory cache entry is removed first and put back only for a
                        // non-blank set. A blank set also clears the set stored in the database,
                        // so the host ends up with no unit set.
                        val unitCacheKey = dnsUnitStore.cacheKey(addressInfo.host)
                        val unitCache = dnsUnitStore.cache().memCache()
                        unitCache.remove(unitCacheKey)
                        if (!entity.dnUnitSet.isBlank()) {
                            unitCache.put(unitCacheKey, listOf(entity))
                        }

                        if (entity.dnUnitSet.isBlank()) {
                            databaseHelper.clearDnUnitSet(addressInfo.host, dnsConfig.aug())
                        } else {
                            databaseHelper.saveDnUnitSet(entity)
                        }
                    }
                    val unitSet = if (entity != null && !entity.dnUnitSet.isNullOrBlank()) entity.dnUnitSet else null

                    val ipList = response.second
                    var resultIpList = ipList
                    // Cached entries that failed recently and whose IP the server returned again
                    // are kept, with the new expire and weight, after the new list, so their
                    // failure state survives. Such an IP then appears twice: once fresh and once
                    // marked failed.
                    if (!ipList.isNullOrEmpty()) {
                        val hostIps = ArrayList<IpInfo>()
                        val addressCache = dnsStore.cache().memCache()
                        val cachedAddressInfo = addressCache.get(cacheKey).firstOrNull()
                        cachedAddressInfo?.let {

                            it.ipList.forEach {
                                if (it.isFailedRecently()) {
                                    ipList.forEach { ipItem ->
                                        if (ipItem.ip == it.ip) {
                                            it.expire = ipItem.expire
                                            it.weight = ipItem.weight
                                            hostIps.add(it)
                                        }
                                    }
                                }
                            }
                        }

                        val newIpList = ArrayList<IpInfo>(ipList).apply {
                            addAll(hostIps)
                        }
                        addressInfo.ipList.clear()
                        addressInfo.ipList.addAll(newIpList)

                        // Clearing latelyIp stops selectIpList's fast path from returning an IP
                        // chosen before this refresh.
                        addressInfo.latelyIp = null

                        addressCache.put(cacheKey, listOf(addressInfo))
                        databaseHelper.saveAddressInfo(addressInfo)

                        logger.d("DnsUnionLogic", "notify ${addressInfo.host} ip list change to client for evict the connection")
                        // Listeners get only the server's IPs, not the retained failed entries.
                        HostChangeNotifier.notifyHostChange(addressInfo.host, ipList.map {
                            it.ip
                        })
                        resultIpList = addressInfo.ipList
                    }
                    changeIpList = Pair(unitSet, resultIpList)
                }
            } finally {
                // Runs only when this call added the key, also when the request or the sleep throws.
                inProgressHosts.remove(cacheKey)
            }

            // True only for a non-blank unit set together with a non-empty IP list. Example: a
            // blank first line with three IPs stores the IPs but returns false.
            return changeIpList?.first != null && !changeIpList.second.isNullOrEmpty()
        }

        return if (blockRequest) {
            actionBefore()
            realWork()
        } else {
            deviceResource.executor.execute(ActionRunner(actionBefore, ::realWork))
            false
        }
    }

    /**
     * Refreshes by host name, using the stored AddressInfo or a new one for the current carrier.
     * The other arguments pass through to refreshAddressInfo unchanged.
     */
    fun refreshHost(
        host: String,
        hasRandomTime: Boolean,
        blockRequest: Boolean,
        refreshSet: Boolean,
        actionBefore: () -> Unit = EmptyActionDefault
    ): Boolean {
        val carrier = deviceResource.deviceInfo.carrier()
        val addressInfo = getAddressInfo(host)
        return refreshAddressInfo(addressInfo ?: AddressInfo(host, 1, carrier.toNonNull()), hasRandomTime,
            blockRequest, refreshSet, actionBefore)
    }

    /**
     * Port and carrier must match, with carrier compared case-insensitively. Example: requested
     * set "A" accepts entries whose set is "a" or blank and rejects "B", while an empty requested
     * set accepts all.
     */
    fun IpInfo.isUsable(port: Int, dnUnitSet: String?, carrier: String): Boolean {
        // 30 分钟内失败过的 ip 不可用
        if (isFailedRecently(1800000L) || port != this.port || !this.carrier.equals(carrier.toNonNull(), ignoreCase = true)) {
            return false
        }
        if (!dnUnitSet.isNullOrEmpty() && !this.dnUnitSet.isNullOrBlank()) {
            return this.dnUnitSet.toNonNull().equals(dnUnitSet, ignoreCase = true)
        }
        return true
    }

    /**
     * Parses one comma-separated body line. Lines with fewer than 5 fields yield only the IP, with
     * ttl 3600 and no weight or unit set. Lines with 5 or more use fields 0 to 2 as ip, ttl and
     * weight plus the given unit, and fields after 2 are not read. Example: "a,600,10,x,y" gives
     * ttl 600 and weight 10, while "a,600,10" gives ttl 3600.
     */
    fun  parseIpInfo(host:String,carrier: String,unit: String?,line: String): IpInfo? {

        return if (line.isEmpty()) {
            logger.d("DnsUnionLogic", "parseIpInfo empty line.")
            null
        } else {
            //00)ip 01）ttl 02）权重
            val splitList = line.trim { it <= ' ' }.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            if (splitList.isEmpty()) {
                null
            } else if (splitList.size < 5) {
                if (splitList[0].isNotEmpty()) IpInfo(
                    host = host,
                    dnsType = 1,
                    ttl = 60 * 60,
                    carrier =  carrier.toNonNull(),
                    ip = splitList[0]
                ) else null
            } else {
                // A non-numeric ttl or weight is logged and yields null, so the caller skips that
                // line.
                try{
                    val info = IpInfo(
                        host = host,
                        dnsType = 1,
                        ttl = splitList[1].toLong(),
                        carrier =  carrier.toNonNull(),
                        ip = splitList[0],
                        weight = splitList[2].toInt(),
                        dnUnitSet = unit
                    )
                    logger.d("DnsUnionLogic", "parseIpInfo--line:$line, info:$info")
                    info
                }catch (e:Throwable){
                    logger.e("DnsUnionLogic", "parseIpInfo--Exception:",e)
                    null
                }

            }
        }
    }
}
