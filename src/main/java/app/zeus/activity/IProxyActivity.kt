package app.zeus.activity

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bytedance.pangle.activity.IPluginActivity
import com.bytedance.pangle.plugin.Plugin

/** A host Activity that stands in for a plugin's Activity; zeusSuper* call the Activity's own methods. */
interface IProxyActivity {
    fun getPluginPkgName(): String
    fun getPlugin(): Plugin
    fun setPlugin(plugin: Plugin?)
    fun setTargetActivity(activity: IPluginActivity)
    /**
     * Calls Activity's own method, so the proxy's override can delegate without recursing.
     */
    fun zeusSuperAttachBaseContext(context: Context)
    fun zeusSuperOnCreate(savedInstanceState: Bundle?)
    fun zeusSuperSetTheme(resId: Int)
    /**
     * Activity already provides these, so a subclass needs no extra code.
     */
    fun getIntent(): Intent
    fun getApplication(): Application
    fun getBaseContext(): Context
    fun finish()
}
