package com.obvavo.unityplayer.bridge

interface PrimitiveBridge {
    fun obtainBangsHeight(): Int
    fun showToast(message: String?)
    fun queryPlatform(): String
    fun shock(timeSeconds: Int, duration: Int)
}
