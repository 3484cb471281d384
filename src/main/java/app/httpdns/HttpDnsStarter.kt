/*
 * Sets up an HTTP DNS resolver on its own HeyCenter in the constructor and offers lookup over the
 * interceptors that setup leaves on that center. Property initializers run before init, so the
 * center and the DAO exist when components and services are registered. All registrations happen
 * before HttpDnsService is built, so it can find them through the center. Settings go to the
 * private "httpdns" preferences file.
 */
package app.httpdns

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import app.httpdns.base.DnsRequest
import app.httpdns.base.RealInterceptorChain
import app.httpdns.core.DnsEnvironment
import app.httpdns.core.HttpDnsConfig
import app.httpdns.core.HttpDnsDao
import app.httpdns.core.HttpDnsService
import app.httpdns.core.allnet.AllNetConfig
import app.httpdns.core.stat.DnsQuery
import app.net.common.api.AppInfoService
import app.net.common.api.RequestService
import app.net.core.http.HttpRequestService
import com.heytap.common.Logger
import com.heytap.common.iinterface.IDevice
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.util.Locale
import java.util.concurrent.ExecutorService

/**
 * Starts the HTTP DNS stack: builds the HeyCenter, registers the device component and the request and
 * app-info services, then the DAO and HttpDnsService (which hooks its interceptors and header handlers in).
 */
class HttpDnsStarter(
    context: Context,
    env: DnsEnvironment,
    config: HttpDnsConfig,
    allNetConfig: AllNetConfig = AllNetConfig(),
    executor: ExecutorService? = null
) {
    val heyCenter = HeyCenter(context, Logger())
    val dao = HttpDnsDao(heyCenter.context, heyCenter.logger)
    val service: HttpDnsService

    init {
        // Device answers IDevice from platform settings, the package name and the default locale.
        heyCenter.regComponent(IDevice::class.java, Device(heyCenter.context))
        heyCenter.regComponent(HttpStatHelper::class.java, HttpStatHelper())
        // The request and app-info services go through HeyCenter's class-level registry, not this
        // instance's components.
        HeyCenter.regService(RequestService::class.java, HttpRequestService(heyCenter))
        HeyCenter.regService(AppInfoService::class.java, object : AppInfoService {
            override fun getPackageName(): String = heyCenter.context.packageName
        })
        val prefs = heyCenter.context.getSharedPreferences("httpdns", Context.MODE_PRIVATE)
        // executor may be null when the caller gives none.
        service = HttpDnsService(heyCenter, env, config, allNetConfig, dao, prefs, null, executor)
    }

    /** Resolves [host] through the HeyCenter's lookup interceptors; an empty list means: use local DNS. */
    fun lookup(host: String, port: Int? = null): List<IpInfo> {
        // The request URL always uses http and leaves the port out; the port travels only in
        // DnsQuery.
        val request = DnsRequest(DnsQuery(host, port), "http://$host/")
        // The chain starts at interceptor 0 of the center's lookup list, and only the resulting
        // ipList is returned.
        return RealInterceptorChain(heyCenter.lookupInterceptors, 0, request).proceed(request).ipList
    }

    private class Device(private val context: Context) : IDevice {
        /**
         * A null ANDROID_ID becomes an empty string.
         */
        override fun deviceId(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        override fun romVersion(): String = Build.DISPLAY
        override fun packageName(): String = context.packageName
        /**
         * With no TelephonyManager the carrier is an empty string.
         */
        override fun carrier(): String = context.getSystemService(TelephonyManager::class.java)?.networkOperatorName.orEmpty()
        override fun adg(): String = ""
        /**
         * The region is the default locale's country, so it follows the device language settings.
         */
        override fun getRegion(): String = Locale.getDefault().country
    }
}
