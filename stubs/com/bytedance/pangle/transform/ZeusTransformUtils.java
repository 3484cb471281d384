// Stand-in for the plugin framework's ZeusTransformUtils: a context that loads classes from a plugin.
package com.bytedance.pangle.transform;

import android.content.Context;
import android.content.ContextWrapper;

import com.bytedance.pangle.plugin.Plugin;
import com.bytedance.pangle.plugin.PluginManager;

public final class ZeusTransformUtils {
    private ZeusTransformUtils() {}

    public static Context wrapperContext(Context context, String pkg) {
        final Plugin plugin = PluginManager.getInstance().getPlugin(pkg);
        if (plugin == null) return context;
        return new ContextWrapper(context) {
            @Override
            public ClassLoader getClassLoader() { return plugin.mClassLoader; }
        };
    }
}
