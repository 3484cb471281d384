/*
 * Account calls from the game; those taking a UserCenterApiListener answer through it, and that
 * listener may be null.
 */
package com.obvavo.unityplayer.bridge

import com.obvavo.unityplayer.listen.UserCenterApiListener

interface UserCenterBridge {
    fun doLogin(listener: UserCenterApiListener?)
    fun doGetUserInfo(listener: UserCenterApiListener?)
    fun doGetTokenAndSsoid(listener: UserCenterApiListener?)
    fun doExit(listener: UserCenterApiListener?)
    fun jumpLeisureSubject()
}
