package app.cloudconfig.core.api

/** Knows the config behind entity classes. */
interface ConfigFactory {
    /** Code and type of the config of [service]. */
    fun configInfo(service: Class<*>): Pair<String, Int>

    companion object {
        /** Knows no class. */
        val DEFAULT: ConfigFactory = object : ConfigFactory {
            // Throws for every class, so subclasses that reach it have no config for the class.
            override fun configInfo(service: Class<*>): Pair<String, Int> =
                throw IllegalArgumentException("no config is known for ${service.name}")
        }
    }
}
