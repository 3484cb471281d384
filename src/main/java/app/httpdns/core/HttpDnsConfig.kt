package app.httpdns.core

/** Settings of the HTTP DNS service; [allnetEnable] must agree with AllNetConfig.enable. */
class HttpDnsConfig(
    val enableHttpDns: Boolean = true,
    val dnList: List<String> = emptyList(),
    val appId: String = "",
    val appVersion: String = "",
    private val region: String = "",
    val requireDnSet: Boolean = false,
    private val augValue: String = "",
    val allnetEnable: Boolean = false
) {
    fun regionCode(): String = region

    fun aug(): String = augValue
}
