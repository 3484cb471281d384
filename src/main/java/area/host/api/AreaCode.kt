package area.host.api

import area.host.DynamicAreaHost.HostStrings

/** Regions with their own config host. */
enum class AreaCode {
    CN, SEA;

    /**
     * CN has its own host builder. Other regions pass their lowercase name, so SEA gives "sea".
     */
    fun host(): String = if (this == CN) HostStrings.buildCnHost() else HostStrings.buildConfigUrl(name.lowercase())
}
