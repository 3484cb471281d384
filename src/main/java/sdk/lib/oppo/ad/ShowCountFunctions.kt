package sdk.lib.oppo.ad

import sdk.lib.ads.AdType
import sdk.lib.common.util.OptionalValue

object ShowCountFunctions {

    /** Whether the platform caches this kind of ad natively (its self-render kinds), so it may be shown again. */
    @JvmField
    val IS_NATIVELY_CACHED = OptionalValue.Fn<AdType, Boolean> {
        // Any kind not listed gives false, so a new natively cached kind has to be added here.
        it == AdType.SELF_RENDER || it == AdType.SELF_RENDER_FLOAT_ICON || it == AdType.INTERSTITIAL_VIEW ||
            it == AdType.RESUME_INTERSTITIAL || it == AdType.SELF_RENDER_INTERSTITIAL ||
            it == AdType.SELF_RENDER_SPLASH || it == AdType.SELF_RENDER_WARM_SPLASH
    }
}
