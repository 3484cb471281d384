package sdk.lib.user

/** The player's real-name verification: the verified age, or why it is not known. */
interface VerifiedInfoListener {
    fun onSuccess(age: Int)
    /**
     * code is -1 when the answer could not be read; otherwise it is the SDK's own code.
     */
    fun onFailed(code: Int, message: String?)
}
