// Stand-ins for the cloud-config SDK's wire beans (obfuscated names): check item a, update item m, check answer c_2, plugin result l.
package com.heytap.nearx.cloudconfig.bean

/** One config asked for: its code and the version stored here. */
data class a(private val code: String?, private val version: Int?) {
    fun a() = code
    fun b() = version
}

/** One config in the answer: version (>0 newer, 0 disabled, -1 delete, -2 invalid), package url and signature, type (1 DB, 2 file, 3 plugin), net (1 Wi-Fi only). */
data class m(
    private val code: String?, private val version: Int?, private val url: String?,
    private val sign: String?, private val type: Int?, private val net: Int?
) {
    fun a() = code
    fun b() = version
    fun c() = url
    fun d() = sign
    fun f() = type
    fun g() = net
}

/** The check-update answer: the product's config version and one item per config asked for. */
class c_2(private val productVersion: Int, private val items: List<m>?) {
    fun a() = productVersion
    fun b() = items
}

/** Where a plugin package was placed. */
class l(val success: Boolean, val path: String)
