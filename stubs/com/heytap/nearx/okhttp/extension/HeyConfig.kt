// Stand-in for the network SDK's client settings: plain holders of what the cloud-config setup reads.
package com.heytap.nearx.okhttp.extension

import android.content.Context
import app.httpdns.core.DnsEnvType
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import common.log.LogLevel

class HeyConfig(
    val context: Context,
    val cloudProductId: String,
    val apiEnv: DnsEnvType = DnsEnvType.RELEASE,
    val cloudRegion: String = "",
    val logLevel: LogLevel = LogLevel.LEVEL_INFO,
    val channelId: String = "",
    val builderNum: String = "",
    val iPv6Config: IPv6Config = IPv6Config(),
    val appTraceConfig: AppTraceConfig = AppTraceConfig(),
    val statConfig: StatConfig = StatConfig(),
    val enableNetDetect: Boolean = false,
    val detectListener: DetectListener? = null,
    val enableCollector: Boolean = false
)

class IPv6Config(val useIpv6Switcher: Boolean = false, val configCode: String = "")

class AppTraceConfig(val enabled: Boolean = false, val configCode: String = "")

class StatConfig(val sampleRatio: Int = 100, val statisticCallback: StatisticCallback? = null)
