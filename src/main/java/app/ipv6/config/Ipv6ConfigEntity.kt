package app.ipv6.config

/** Config entity of the IPv6 switcher: rows {host, strategy}. */
class Ipv6ConfigEntity
