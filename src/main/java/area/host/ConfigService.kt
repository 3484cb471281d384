package area.host

/** Lookups in the host table config. */
interface ConfigService {
    /**
     * The result is nullable, so callers must handle a country with no row.
     */
    fun findEntity(countryCode: String?): AreaEntity?
}
