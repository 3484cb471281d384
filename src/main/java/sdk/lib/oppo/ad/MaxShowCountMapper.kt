package sdk.lib.oppo.ad

import com.obvavo.oppoadapter.ad.OppoAdLoader
import sdk.lib.ads.AdType
import sdk.lib.common.util.OptionalValue

/** A natively cached ad may be shown 6 times; any other has no count of its own. */
class MaxShowCountMapper(private val adType: AdType?) : OptionalValue.Fn<Boolean, Int> {
    /**
     * false gives null, so the mapped OptionalValue stays missing and orElse decides.
     */
    override fun apply(t: Boolean): Int? = if (t) OppoAdLoader.OPPO_NATIVE_CACHE_AD_MAXIMUM_EFFECTIVE_SHOW_COUNT else null
}
