// Stand-in for the plugin framework's ContentProviderManager: plugin providers by authority and the
// host's proxy providers by process name.
package com.bytedance.pangle.provider;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ContentProviderManager {
    private static final ContentProviderManager INSTANCE = new ContentProviderManager();
    public final Map<String, ProviderInfo> pluginProviderInfoMap = new ConcurrentHashMap<>();
    public final Map<String, ProviderInfo> systemProviderInfoMap = new ConcurrentHashMap<>();

    public static ContentProviderManager getInstance() { return INSTANCE; }

    public String getPluginProcessNameByAuthority(String authority) {
        ProviderInfo info = authority == null ? null : pluginProviderInfoMap.get(authority);
        return info == null ? null : info.processName;
    }

    public boolean isPluginProvider(Uri uri) {
        return uri != null && uri.getAuthority() != null && pluginProviderInfoMap.containsKey(uri.getAuthority());
    }

    /** A provider: its plugin package, its process and, in field b, its authority. */
    public static class ProviderInfo {
        public final String pkg;
        public final String processName;
        public final String b;

        public ProviderInfo(String pkg, String processName, String authority) {
            this.pkg = pkg;
            this.processName = processName;
            b = authority;
        }
    }
}
