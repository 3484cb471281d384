package sdk.core.common

import com.obvavo.ads.core.AdLoader
import sdk.core.platform.Platform
import sdk.core.usercenter.UserCenterPlatform

/** The platform whose adapter is on the classpath, and that adapter's ad loader and user center. */
object PlatformUtil {

    @JvmStatic
    val platform by lazy {
        // Picks the first platform whose ad loader class loads. UNKNOWN has no class, so it is
        // never matched and serves only as the fallback.
        Platform.values().firstOrNull { p -> p.adLoaderClass?.let { runCatching { Class.forName(it) }.isSuccess } == true }
            ?: Platform.UNKNOWN
    }

    @JvmStatic
    val adLoader by lazy { newInstance(platform.adLoaderClass!!) as AdLoader }

    @JvmStatic
    fun newUserCenterPlatform() = platform.userCenterClass?.let { newInstance(it) as UserCenterPlatform }

    /**
     * The class needs a no-argument constructor.
     */
    private fun newInstance(className: String) = Class.forName(className).getDeclaredConstructor().newInstance()
}
