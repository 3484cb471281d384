package sdk.core.unityplayer.task

import sdk.core.common.PlatformUtil

/** The channel the game is distributed through: the platform it runs on. */
object AppChannel {
    /**
     * The detected platform's name, or "unknown" when no adapter is on the classpath.
     */
    fun channelName() = PlatformUtil.platform.platformName
}
