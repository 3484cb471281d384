// Stand-in for the plugin framework's PluginManager: the installed plugins by package name.
package com.bytedance.pangle.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public static PluginManager getInstance() { return INSTANCE; }

    public void install(Plugin plugin) { plugins.put(plugin.mPkgName, plugin); }

    public Plugin getPlugin(String pkg) { return pkg == null ? null : plugins.get(pkg); }

    /** Loads an installed plugin; false when none is installed under that name. */
    public boolean loadPlugin(String pkg) {
        Plugin plugin = getPlugin(pkg);
        if (plugin == null) return false;
        plugin.loaded = true;
        return true;
    }
}
