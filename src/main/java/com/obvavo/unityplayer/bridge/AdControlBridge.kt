/*
 * Calls the game makes to take a shown banner or native ad off the screen.
 */
package com.obvavo.unityplayer.bridge

interface AdControlBridge {
    fun closeBannerAd()
    fun closeNativeAd()
}
