package app.httpdns.util

import java.net.InetAddress

fun String?.toNonNull(): String = this ?: ""

fun Int?.orZero(): Int = this ?: 0

/** The bytes of an IPv4 or IPv6 literal (no lookup is made for a literal). */
fun String.toBytes(): ByteArray = InetAddress.getByName(this).address
