package app.httpdns.base

import app.util.common.NetUtils
import okhttp3.httpdns.IpInfo

/** Picks an IP at random by weight; null only for an empty list. */
object ItemPicker {
    fun pick(list: List<IpInfo>): IpInfo? = NetUtils.sortIpsByWeight(list.toMutableList()) { 0 }.firstOrNull()
}
