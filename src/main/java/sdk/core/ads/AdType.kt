package sdk.core.ads

/** Game ad placements; the ad configuration is keyed by them. */
enum class AdType {
    /**
     * Names must match the "adType" strings in the ad config; renaming one drops its entries.
     */
    INTERSTITIAL_AD, INTERSTITIAL_VIDEO_AD, NATIVE_INTERS_AD, NATIVE_INTERS_VIDEO_AD,
    BANNER_AD, NATIVE_AD, REWARD_VIDEO_AD,
    SPLASH_AD, NATIVE_SPLASH_AD, SPLASH_HOT_START_AD, NATIVE_SPLASH_HOT_START_AD
}
