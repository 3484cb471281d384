/*
 * Resolves an android:onClick handler by reflection on every click and calls it on the activity
 * with the clicked view.
 */
package app.zeus.activity

import android.app.Activity
import android.view.View

/** Calls the `android:onClick` handler [methodName] of a view on the plugin activity. */
class PluginOnClickListener(
    private val activity: Activity,
    private val viewId: Int,
    private val methodName: String?
) : View.OnClickListener {
    override fun onClick(v: View) {
        val method = try {
            // getMethod finds public methods only, inherited ones included; a null methodName
            // throws here and ends up wrapped in the IllegalStateException below.
            activity.javaClass.getMethod(methodName!!, View::class.java)
        } catch (e: Exception) {
            throw IllegalStateException("Could not find method $methodName(View) in ${activity.javaClass} for onClick handler on view $viewId", e)
        }
        method.invoke(activity, v)
    }
}
