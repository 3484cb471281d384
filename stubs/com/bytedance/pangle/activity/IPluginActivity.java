// Stand-in for the plugin framework's IPluginActivity: what a plugin's Activity offers its host proxy.
package com.bytedance.pangle.activity;

import android.content.Context;
import android.os.Bundle;

import app.zeus.activity.IProxyActivity;
import com.bytedance.pangle.plugin.Plugin;

public interface IPluginActivity {
    void setProxyTheme2Plugin(int themeId);

    void setPluginProxyActivity(IProxyActivity proxy, Plugin plugin);

    void attachBaseContext(Context context);

    void onCreate(Bundle savedInstanceState);
}
