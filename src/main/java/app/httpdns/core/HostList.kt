package app.httpdns.core

import java.util.concurrent.CopyOnWriteArraySet

/** Hosts of the HTTP DNS servers in use (and preset hosts reached over plain http). */
object HostList {
    @JvmField
    val hosts: MutableSet<String> = CopyOnWriteArraySet()
}
