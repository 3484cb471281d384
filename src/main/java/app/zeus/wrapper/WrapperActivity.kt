package app.zeus.wrapper

import android.app.Activity

/** Host Activity that wraps a plugin's content and takes over the theme of the activity it wraps. */
open class WrapperActivity : Activity() {
    fun setWrapperActivityTheme(themeId: Int) {
        try {
            // super skips any subclass override of setTheme; on an error the current theme stays.
            super.setTheme(themeId)
        } catch (ignored: Exception) {
        }
    }
}
