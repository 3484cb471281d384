package area.host.api

/** The bundled package of one config, loaded before the first download. */
interface ConfigSource {
    /**
     * Raw bytes of the bundled package; the caller parses them.
     */
    fun readBundledConfig(): ByteArray
}
