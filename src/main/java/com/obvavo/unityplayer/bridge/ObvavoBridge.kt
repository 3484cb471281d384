/*
 * Calls from the game for events, level progress, the legal pages and a game switch status.
 */
package com.obvavo.unityplayer.bridge

interface ObvavoBridge {
    fun gameLevelEvent(name: String?, status: Int, duration: Long, level: String?)
    fun ordinaryEvent(eventName: String?)
    fun showUserAgreement()
    fun showPrivacyPolicy()
    fun queryGameSwitchStatus(): Boolean
}
