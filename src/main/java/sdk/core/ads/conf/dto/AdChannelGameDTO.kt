package sdk.core.ads.conf.dto

import app.game.store.MapWrapper
import sdk.core.ads.AdType
import sdk.lib.ads.AdStyle
import java.io.Serializable

/** One configured ad placement: the game placement, the platform's ad kind and style, and its id. */
class AdChannelGameDTO(
    @JvmField val adType: AdType,
    @JvmField val platformAdType: String,
    @JvmField val adStyle: String,
    @JvmField val adPlacementId: String
) : Serializable {

    /** The parameters the platform's ad loader builds the ad from. */
    fun toLaunchParams() = MapWrapper().apply {
        // An unknown platform ad type becomes FAILED_AD and an unknown style becomes MULTI_STYLE,
        // so a misspelt config never throws here.
        params["adType"] = sdk.lib.ads.AdType.values().firstOrNull { it.name == platformAdType } ?: sdk.lib.ads.AdType.FAILED_AD
        params["adStyle"] = AdStyle.values().firstOrNull { it.name == adStyle } ?: AdStyle.MULTI_STYLE
        params["adPlacementId"] = adPlacementId
    }
}
