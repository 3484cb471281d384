// Stand-in for the plugin framework's Plugin: one installed plugin, its class loader and its activities.
package com.bytedance.pangle.plugin;

import android.content.pm.ActivityInfo;

import java.util.Map;

public class Plugin {
    public final String mPkgName;
    public final int apiVersionCode;
    public ClassLoader mClassLoader;
    public final Map<String, ActivityInfo> pluginActivities;
    volatile boolean loaded;

    public Plugin(String pkgName, int apiVersionCode, ClassLoader classLoader, Map<String, ActivityInfo> activities) {
        mPkgName = pkgName;
        this.apiVersionCode = apiVersionCode;
        mClassLoader = classLoader;
        pluginActivities = activities;
    }

    public boolean isLoaded() { return loaded; }
}
