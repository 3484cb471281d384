package area.host.util

object HostUtils {
    /** A usable config host URL: http(s), a host name or IP, an optional port. */
    val hostRegex = Regex("^https?://[A-Za-z0-9.-]+(:\\d+)?$")
}
