/*
 * Each create method takes the activity, params built by AdChannelGameDTO.toLaunchParams (adType,
 * adStyle, adPlacementId) and the object that hears that ad's load, show, close and failure
 * events.
 */
package com.obvavo.ads.core

import android.app.Activity
import android.content.Context
import ads.InterstitialAd
import app.game.store.MapWrapper
import sdk.lib.ads.AdType
import sdk.lib.ads.BannerAdListener
import sdk.lib.ads.FloatIconAdListener
import sdk.lib.ads.NativeAdListener
import sdk.lib.ads.RewardVideoAdListener
import sdk.lib.ads.SelfRenderAdListener
import sdk.lib.ads.SplashAdListener
import sdk.lib.ads.api.BannerAdApi
import sdk.lib.ads.api.FloatIconAdApi
import sdk.lib.ads.api.InterstitialAdApi
import sdk.lib.ads.api.NativeAdApi
import sdk.lib.ads.api.RewardVideoAdApi
import sdk.lib.ads.api.SelfRenderAdApi
import sdk.lib.ads.api.SplashAdApi

/** A platform's ad adapter: builds the ad of each kind from its launch params and initialises the platform. */
interface AdLoader {

    fun createBannerAdApi(activity: Activity, launchParams: MapWrapper, adListener: BannerAdListener): BannerAdApi

    fun createFloatIconAdApi(activity: Activity, launchParams: MapWrapper, adListener: FloatIconAdListener): FloatIconAdApi

    /**
     * Takes an InterstitialAd instead of a listener type; AdLoaderManager.Slot implements it to
     * hear interstitial events.
     */
    fun createInterstitialAdApi(activity: Activity, launchParams: MapWrapper, adListener: InterstitialAd): InterstitialAdApi

    fun createNativeAdApi(activity: Activity, launchParams: MapWrapper, adListener: NativeAdListener): NativeAdApi

    fun createRewardVideoAdApi(activity: Activity, launchParams: MapWrapper, adListener: RewardVideoAdListener): RewardVideoAdApi

    fun createSelfRenderAdApi(activity: Activity, launchParams: MapWrapper, adListener: SelfRenderAdListener): SelfRenderAdApi

    fun createSplashAdApi(activity: Activity, launchParams: MapWrapper, adListener: SplashAdListener): SplashAdApi

    fun init(context: Context, childLaunchParams: MapWrapper): Boolean

    /**
     * AdLoaderManager uses this as the number of takes after which a loaded ad leaves its loaded
     * set; it passes the platform type from the launch params, FAILED_AD if absent.
     */
    fun readAdMaximumEffectiveShowCount(adType: AdType?): Int
}
