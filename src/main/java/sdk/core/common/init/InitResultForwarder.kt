package sdk.core.common.init

import sdk.core.unityplayer.task.InitCallback

/** Hands the initializer's finish on to the game's init callback. */
class InitResultForwarder(
    private val holder: SdkInitHolder,
    private val event: SdkInitializer.InitEvent,
    private val callback: InitCallback
) : SdkInitializer.Callback {
    /**
     * Passes on the event given at construction.
     */
    override fun onInitFinished() = callback.onResult(event)
}
