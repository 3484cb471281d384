package app.game.store

/** Named parameters, read back with a typed default. */
class MapWrapper {

    /**
     * A LinkedHashMap, so parameters keep their insertion order.
     */
    @JvmField
    val params: MutableMap<String, Any?> = LinkedHashMap()

    /** The value under key when it is of the default's type, else the default. */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, defValue: T): T {
        val value = params[key]
        // get("n", 0) gives 5 for an Int 5, but 0 for "5" or 5L; with a null default, null always
        // comes back.
        return if (value != null && defValue != null && (defValue as Any).javaClass.isInstance(value)) value as T else defValue
    }
}
