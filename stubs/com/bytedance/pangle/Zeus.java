// Stand-in for the plugin framework's entry point (com.bytedance.pangle.Zeus): the host Application and its plugins.
package com.bytedance.pangle;

import android.app.Application;

import com.bytedance.pangle.plugin.Plugin;
import com.bytedance.pangle.plugin.PluginManager;

public final class Zeus {
    private static volatile Application appApplication;

    private Zeus() {}

    /** Called by the host app once, with its Application. */
    public static void init(Application application) { appApplication = application; }

    public static Application getAppApplication() { return appApplication; }

    public static boolean hasInit() { return appApplication != null; }

    public static Plugin getPlugin(String pkg) { return PluginManager.getInstance().getPlugin(pkg); }
}
