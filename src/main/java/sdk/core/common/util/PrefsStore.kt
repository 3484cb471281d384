package sdk.core.common.util

/** The game's own preferences (permission request time, cold-start splash flag). */
object PrefsStore {

    /**
     * Each call returns a new wrapper over the same file, and it needs LocalStore.init to have run
     * first.
     */
    @JvmStatic
    fun getInstance(): LocalStore = LocalStore.open("obvavo_prefs")
}
