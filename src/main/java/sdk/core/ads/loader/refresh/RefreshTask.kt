/*
 * Each tick calls the activity's refresh on the Timer's own thread, not the UI thread.
 */
package sdk.core.ads.loader.refresh

import com.obvavo.unityplayer.component.GameV2Activity
import java.util.TimerTask

/** The banner refresh timer's tick. */
class RefreshTask(private val activity: GameV2Activity) : TimerTask() {
    override fun run() = activity.refresh()
}
