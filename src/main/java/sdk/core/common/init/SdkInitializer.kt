package sdk.core.common.init

import android.app.Activity

/** An optional start-up step that runs before the game's SDK init callback. */
interface SdkInitializer {

    fun needsInit(activity: Activity): Boolean

    /**
     * The step ends by calling the callback's onInitFinished.
     */
    fun init(activity: Activity, callback: Callback)

    class InitEvent

    fun interface Callback {
        fun onInitFinished()
    }
}
