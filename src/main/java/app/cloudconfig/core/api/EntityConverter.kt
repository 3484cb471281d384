package app.cloudconfig.core.api

/** Turns one config row into an entity. */
fun interface EntityConverter {
    /**
     * The result may be null.
     */
    fun convert(row: Map<String, String>): Any?

    fun interface Factory {
        /** A converter to [type], null when this factory has none. */
        fun create(type: Class<*>): EntityConverter?
    }
}
