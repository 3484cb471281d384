/*
 * Device helpers for the game: notch height, toasts, platform name and vibration.
 */
package com.obvavo.unityplayer.bridge

interface PrimitiveBridge {
    fun obtainBangsHeight(): Int
    fun showToast(message: String?)
    fun queryPlatform(): String
    fun shock(intensity: Int, duration: Int)
}
