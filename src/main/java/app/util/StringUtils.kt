package app.util

/**
 * Example: " cn " becomes "CN"; uppercase() ignores the device locale.
 */
object StringUtils {
    /** Null becomes "", anything else is trimmed and upper-cased (region codes). */
    @JvmStatic
    fun normalize(s: String?): String = s?.trim()?.uppercase() ?: ""
}
