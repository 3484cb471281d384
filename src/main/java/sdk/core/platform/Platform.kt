package sdk.core.platform

/** An ad platform and the adapter classes that serve it, found on the classpath by name. */
enum class Platform(
    @JvmField val platformName: String,
    @JvmField val adLoaderClass: String?,
    @JvmField val userCenterClass: String?
) {
    OPPO("oppo", "com.obvavo.oppoadapter.ad.OppoAdLoader", "com.obvavo.oppoadapter.usercenter.OppoUserCenter"),
    /**
     * UNKNOWN has no classes, so it is chosen only when no other platform's loader is found.
     */
    UNKNOWN("unknown", null, null)
}
