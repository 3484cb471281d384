// Stand-in for the plugin framework's logger: writes to android.util.Log.
package com.bytedance.pangle.log;

import android.util.Log;

public final class ZeusLogger {
    private ZeusLogger() {}

    public static void v(String tag, String msg) { Log.v(tag, msg); }

    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void w(String tag, String msg) { Log.w(tag, msg); }

    public static void e(String tag, String msg) { Log.e(tag, msg); }

    public static void e(String tag, String msg, Throwable t) { Log.e(tag, String.valueOf(msg), t); }
}
