package sdk.core.ads.loader.event

/** Marks a game activity that the ad managers serve. */
interface AdEventListener
