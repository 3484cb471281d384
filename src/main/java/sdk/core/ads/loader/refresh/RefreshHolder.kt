/*
 * Holds an activity's pending banner refresh task; ActivityCleanupTask cancels and clears it.
 */
package sdk.core.ads.loader.refresh

class RefreshHolder {
    @JvmField
    var refreshTask: RefreshTask? = null
}
