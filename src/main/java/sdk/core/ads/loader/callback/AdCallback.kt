package sdk.core.ads.loader.callback

/** Marks a game activity that the ad managers serve. */
interface AdCallback
