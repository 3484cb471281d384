/*
 * Builds the OPPO-backed ad objects for each ad kind and sets up the OPPO ad SDK. Each create
 * method reads "adType" and/or "adStyle" from the launch params, with FAILED_AD and MULTI_STYLE as
 * the defaults when a key is missing. It then switches on those values to pick one concrete ad
 * class, and falls back to a default or switch class when nothing matches. Static helpers turn
 * OPPO error codes into AdError values and give the largest effective show count for an ad type.
 */
package com.obvavo.oppoadapter.ad;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.obvavo.ads.core.AdLoader;

import sdk.lib.ads.AdStyle;
import sdk.lib.ads.AdType;
import sdk.lib.ads.BannerAdListener;
import sdk.lib.ads.FloatIconAdListener;
import ads.InterstitialAd;
import sdk.lib.ads.NativeAdListener;
import sdk.lib.ads.RewardVideoAdListener;
import sdk.lib.ads.SelfRenderAdListener;
import sdk.lib.ads.SplashAdListener;
import sdk.lib.ads.api.BannerAdApi;
import sdk.lib.ads.api.FloatIconAdApi;
import sdk.lib.ads.api.InterstitialAdApi;
import sdk.lib.ads.api.NativeAdApi;
import sdk.lib.ads.api.RewardVideoAdApi;
import sdk.lib.ads.api.SelfRenderAdApi;
import sdk.lib.ads.api.SplashAdApi;
import sdk.lib.ads.error.AdError;
import sdk.lib.ads.selfrender.InterstitialV5Ad;
import sdk.lib.ads.selfrender.InterstitialV6Ad;
import sdk.lib.ads.selfrender.InterstitialV7Ad;
import sdk.lib.ads.selfrender.InterstitialV8Ad;
import ads.interstitial.selfrender.InterstitialV11Ad;
import ads.interstitial.selfrender.InterstitialV12Ad;
import ads.interstitial.selfrender.InterstitialV13Ad;
import sdk.lib.ads.selfrender.SelfRenderBannerAd;
import sdk.lib.ads.selfrender.FloatIconV1Ad;
import sdk.lib.ads.selfrender.FloatIconV2Ad;
import sdk.lib.ads.selfrender.FloatIconV3Ad;
import sdk.lib.ads.selfrender.FloatIconV4Ad;
import sdk.lib.ads.selfrender.FloatIconV5Ad;
import ads.interstitial.selfrender.InterstitialV10Ad;
import sdk.lib.ads.selfrender.InterstitialV9Ad;
import ads.interstitial.selfrender.InterstitialSwitchAd;
import sdk.lib.ads.selfrender.NativeSwitchAd;
import sdk.lib.ads.selfrender.NativeV1Ad;
import sdk.lib.ads.selfrender.NativeV2Ad;
import sdk.lib.ads.selfrender.SplashV2Ad;
import sdk.lib.ads.fallback.DefaultBannerAd;
import sdk.lib.ads.fallback.DefaultFloatIconAd;
import sdk.lib.ads.fallback.DefaultInterstitialAd;
import sdk.lib.ads.fallback.DefaultSplashAd;
import app.game.store.MapWrapper;
import sdk.lib.common.util.OptionalValue;
import sdk.lib.oppo.ad.banner.DatabaseHelper;
import sdk.lib.oppo.ad.interstitial.InterstitialExpressAd;
import sdk.lib.oppo.ad.interstitial.InterstitialTemplateAd;
import sdk.lib.oppo.ad.reward.OppoRewardVideoAd;
import sdk.lib.oppo.ad.selfrender.OppoSelfRenderAd;
import sdk.lib.oppo.ad.splash.OppoSplashAd;
import sdk.lib.oppo.ad.ShowCountFunctions;
import sdk.lib.oppo.ad.MaxShowCountMapper;

@Keep
public class OppoAdLoader implements AdLoader {

    public static final int OPPO_NATIVE_CACHE_AD_MAXIMUM_EFFECTIVE_SHOW_COUNT = 6;

    /**
     * 将OppoAdapter的错误码转换成通用错误。
     */
    public static AdError buildOppoAdapterError(int what, String message) {
        // Only the default branch keeps the caller's message: code -1 and the listed load-failure
        // codes return shared AdError constants and drop the message. Any other code becomes a new
        // AdError with code -1, and its detail carries the original code and message, e.g.
        // what=123, message "x" gives detailMessage "oppo errorCode = 123\terrorMsg = x".
        AdError error;
        switch (what) {
            case -1:
                error = AdError.UNKNOWN_ERROR;
                break;

            case 10001:
            case 10100:
            case 10101:
                error = AdError.AD_LOAD_FAILED;
                break;

            default:
                message = "oppo errorCode = " + what + "\terrorMsg = " + message;
                error = new AdError(-1, "adPlatform error");
                error.detailMessage = message;
                break;
        }
        return error;
    }

    public static int readOppoAdMaximumEffectiveShowCount(@Nullable AdType adType) {
        // A null adType gives an empty OptionalValue, so the result is 1. Otherwise the type
        // passes through IS_NATIVELY_CACHED and then a MaxShowCountMapper built for the same type,
        // and 1 is used whenever the chain ends with no value.
        return OptionalValue.of(adType)
                            .map(ShowCountFunctions.IS_NATIVELY_CACHED)
                            .map(new MaxShowCountMapper(adType))
                            .orElse(1);
    }

    @Override
    public BannerAdApi createBannerAdApi(Activity activity, MapWrapper launchParams, BannerAdListener adListener) {
        // A missing "adType" becomes FAILED_AD, which hits the default branch and yields
        // DefaultBannerAd.
        AdType adType = launchParams.get("adType", AdType.FAILED_AD);
        switch (adType) {
            case NATIVE_VIEW:
                return new DatabaseHelper(activity, launchParams, adListener);

            case SELF_RENDER:
                return new SelfRenderBannerAd(activity, launchParams, adListener);

            default:
                break;
        }
        return new DefaultBannerAd(activity, launchParams, adListener);
    }


    @Override
    public FloatIconAdApi createFloatIconAdApi(Activity activity, MapWrapper launchParams, FloatIconAdListener adListener) {
        AdType adType = launchParams.get("adType", AdType.FAILED_AD);
        AdStyle adStyle = launchParams.get("adStyle", AdStyle.MULTI_STYLE);
        // Only SELF_RENDER_FLOAT_ICON with a style from V1 to V5 gets its own class. Any other
        // type, or that type with any other style, including a missing style read as MULTI_STYLE,
        // breaks out to DefaultFloatIconAd.
        switch (adType) {
            case SELF_RENDER_FLOAT_ICON:
                switch (adStyle) {
                    case OPPO_SELF_RENDER_V1:
                        return new FloatIconV1Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V2:
                        return new FloatIconV2Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V3:
                        return new FloatIconV3Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V4:
                        return new FloatIconV4Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V5:
                        return new FloatIconV5Ad(activity, launchParams, adListener);

                    default:
                        break;
                }
                break;
         default:
                break;
        }

        return new DefaultFloatIconAd(activity, launchParams, adListener);
    }

    @Override
    public InterstitialAdApi createInterstitialAdApi(Activity activity, MapWrapper launchParams,
        InterstitialAd adListener) {
        AdType adType = launchParams.get("adType", AdType.FAILED_AD);
        AdStyle adStyle = launchParams.get("adStyle", AdStyle.MULTI_STYLE);

        switch (adType) {
            // Normal and resume interstitials share one style table, in which OPPO style Vn maps
            // to InterstitialV(n+4)Ad, e.g. V1 to V5 and V9 to V13. Every inner branch returns,
            // including the default, which returns InterstitialSwitchAd, so control never falls
            // through into NATIVE_VIEW_INTERSTITIAL. These two types also never reach
            // DefaultInterstitialAd.
            case INTERSTITIAL_VIEW:
            case RESUME_INTERSTITIAL:
                switch (adStyle) {
                    case OPPO_SELF_RENDER_V1:
                        return new InterstitialV5Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V2:
                        return new InterstitialV6Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V3:
                        return new InterstitialV7Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V4:
                        return new InterstitialV8Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V5:
                        return new InterstitialV9Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V6:
                        return new InterstitialV10Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V7:
                        return new InterstitialV11Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V8:
                        return new InterstitialV12Ad(activity, launchParams, adListener);
                    case OPPO_SELF_RENDER_V9:
                        return new InterstitialV13Ad(activity, launchParams, adListener);
                    default:
                        return new InterstitialSwitchAd(activity, launchParams, adListener);
                }
            case NATIVE_VIEW_INTERSTITIAL:
                return new InterstitialExpressAd(activity, launchParams, adListener);

            case SELF_RENDER_INTERSTITIAL:
                return new InterstitialTemplateAd(activity, launchParams, adListener);

            default:
                break;
        }
        // Reached for any other type, including a missing "adType" read as FAILED_AD.
        return new DefaultInterstitialAd(activity, launchParams, adListener);
    }

    @Override
    public NativeAdApi createNativeAdApi(Activity activity, MapWrapper launchParams, NativeAdListener adListener) {
        // Native ads ignore "adType" entirely. Only V1 and V2 have dedicated classes, and every
        // other style, a missing one included, gets NativeSwitchAd.
        AdStyle adStyle = launchParams.get("adStyle", AdStyle.MULTI_STYLE);
        switch (adStyle) {
            case OPPO_SELF_RENDER_V1:
                return new NativeV1Ad(activity, launchParams, adListener);

            case OPPO_SELF_RENDER_V2:
                return new NativeV2Ad(activity, launchParams, adListener);

            default:
                return new NativeSwitchAd(activity, launchParams, adListener);
        }
    }

    @Override
    public RewardVideoAdApi createRewardVideoAdApi(Activity activity, MapWrapper launchParams,
        RewardVideoAdListener adListener) {
        // Launch params are not inspected here, so every request yields the same OPPO reward-video
        // class.
        return new OppoRewardVideoAd(activity, launchParams, adListener);
    }

    @Override
    public SelfRenderAdApi createSelfRenderAdApi(Activity activity, MapWrapper launchParams, SelfRenderAdListener adListener) {
        // As with reward video, the params are passed through without being inspected.
        return new OppoSelfRenderAd(activity, launchParams, adListener);
    }

    @Override
    public SplashAdApi createSplashAdApi(Activity activity, MapWrapper launchParams, SplashAdListener adListener) {
        AdType adType = launchParams.get("adType", AdType.FAILED_AD);
        // Cold and warm variants of each splash kind share a class: plain splash types go to
        // OppoSplashAd and self-render ones go to SplashV2Ad. Anything else, including a missing
        // type, gets DefaultSplashAd.
        switch (adType) {
            case SPLASH:
            case WARM_SPLASH:
                return new OppoSplashAd(activity, launchParams, adListener);

            case SELF_RENDER_SPLASH:
            case SELF_RENDER_WARM_SPLASH:
                return new SplashV2Ad(activity, launchParams, adListener);

            default:
                break;
        }
        return new DefaultSplashAd(activity, launchParams, adListener);
    }

    @Override
    public boolean init(Context context, @NonNull MapWrapper childLaunchParams) {
        // Debug mode is off unless "ad_placement_debug_flag" is set, and a missing "appAdId"
        // passes an empty app id to MobAdManager.init.
        InitParams initParams = new InitParams.Builder()
                .setDebug(childLaunchParams.get("ad_placement_debug_flag", Boolean.FALSE))
                .build();
        final String appId = childLaunchParams.get("appAdId", "");
        MobAdManager.getInstance().init(context, appId, initParams);
        MobAdManager.getInstance().getSdkVerName();
        // Returns true regardless of params, since nothing in this method checks the outcome of
        // init.
        return true;
    }

    @Override
    public int readAdMaximumEffectiveShowCount(@Nullable AdType adType) {
        // Delegates to the static helper so callers holding either the loader or the class get the
        // same count.
        return readOppoAdMaximumEffectiveShowCount(adType);
    }
}
