package ads

import sdk.lib.ads.BaseAdListener

/** Listener of an interstitial ad. */
interface InterstitialAd : BaseAdListener
