package com.obvavo.unityplayer.listen

/** Implemented by the Unity game (an AndroidJavaProxy) to hear user-center results. */
interface UserCenterApiListener {
    fun onSuccess(code: Int, message: String?)
    /**
     * extra carries any detail beyond the message and may be null.
     */
    fun onFailed(code: Int, message: String?, extra: String?)
}
