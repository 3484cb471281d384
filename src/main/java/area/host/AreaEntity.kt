package area.host

/** One row of the host table: the config host of a country or region. */
data class AreaEntity(val name: String, val host: String)
