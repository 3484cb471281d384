package app.game.content

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView
import com.obvavo.core.R

/** Shows the privacy policy (1) or the user agreement (2) over the game; back returns to it. */
object ContentStateController {

    fun switchTo(activity: Activity, state: Int) {
        // Any other state shows nothing.
        val url = when (state) {
            1 -> activity.getString(R.string.obvavo_privacy_policy_url)
            2 -> activity.getString(R.string.obvavo_user_agreement_url)
            else -> return
        }
        // A full-screen dialog covers the game; back dismisses the dialog and returns to the game.
        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(WebView(activity).apply { loadUrl(url) })
            show()
        }
    }
}
