package sdk.core.ads.loader.listener

/** Marks a game activity that the ad managers serve. */
interface AdListener
