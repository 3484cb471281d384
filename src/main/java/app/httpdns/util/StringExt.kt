package app.httpdns.util

import app.util.common.NetUtils
import java.net.InetAddress

fun String?.toNonNull(): String = NetUtils.nullToEmpty(this)

fun Int?.orZero(): Int = NetUtils.intOrZero(this)

/** The bytes of an IPv4 or IPv6 literal (no lookup is made for a literal). */
fun String.toBytes(): ByteArray = InetAddress.getByName(this).address
