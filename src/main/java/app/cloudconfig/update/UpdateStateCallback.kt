package app.cloudconfig.update

/** Told how a config update goes: state codes (negative on failure) and the failure itself. */
interface UpdateStateCallback {
    /**
     * data may be null.
     */
    fun onState(state: Int, data: Any?)
    fun onFailure(e: Throwable)
}
