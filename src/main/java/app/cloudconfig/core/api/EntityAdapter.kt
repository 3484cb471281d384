package app.cloudconfig.core.api

import java.lang.reflect.Method

/** Answers a call on a config interface from the config's rows. */
fun interface EntityAdapter {
    /**
     * args may be null for a call without arguments.
     */
    fun adapt(rows: List<Map<String, String>>, args: Array<out Any?>?): Any?

    fun interface Factory {
        /** An adapter for [method], null when this factory has none. */
        fun get(method: Method, converters: EntityConverter.Factory): EntityAdapter?
    }
}
