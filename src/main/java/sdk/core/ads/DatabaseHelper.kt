package sdk.core.ads

import sdk.core.platform.config.DelayRange

/** Ad timing; the init delay comes from the ad configuration ("initDelayMin"/"initDelayMax"). */
object DatabaseHelper {
    /**
     * Volatile because the config loader replaces it from whichever thread loads first.
     */
    @JvmField
    @Volatile
    var initDelay = DelayRange(4000, 4000)
}
