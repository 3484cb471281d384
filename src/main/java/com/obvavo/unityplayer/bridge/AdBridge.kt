/*
 * Called from the Unity game; the four-int variants give a native ad's position and size, and
 * ShowRewardVideoAd answers through the given listener, which may be null.
 */
package com.obvavo.unityplayer.bridge

import com.obvavo.unityplayer.listen.RewardListener

/** Ad calls the Unity game makes on the current activity. */
interface AdBridge {
    fun ShowInterstitialAd()
    fun ShowNativeBannerAd(preLoad: Int)
    fun ShowNativeVideoAd(x: Int, y: Int, width: Int, height: Int)
    fun ShowNativeAdV2(x: Int, y: Int, width: Int, height: Int)
    fun ShowSplashAd()
    fun ShowBannerAd()
    fun ShowRewardVideoAd(listener: RewardListener?)
    fun isReady(): Boolean
    fun ShowNativeAd(x: Int, y: Int, width: Int, height: Int)
}
