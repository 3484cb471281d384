// Stand-in for the network SDK's logger (com.heytap.common.Logger): writes to android.util.Log.
package com.heytap.common;

import android.util.Log;

public class Logger {
    public void v(String tag, String msg) { v(tag, msg, null); }
    public void v(String tag, String msg, Throwable t) { Log.v(tag, msg, t); }
    public void d(String tag, String msg) { d(tag, msg, null); }
    public void d(String tag, String msg, Throwable t) { Log.d(tag, msg, t); }
    public void i(String tag, String msg) { i(tag, msg, null); }
    public void i(String tag, String msg, Throwable t) { Log.i(tag, msg, t); }
    public void w(String tag, String msg) { w(tag, msg, null); }
    public void w(String tag, String msg, Throwable t) { Log.w(tag, msg, t); }
    public void e(String tag, String msg) { e(tag, msg, null); }
    public void e(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }

    // Long names used by some callers for the same levels.
    public void debug(String tag, String msg) { d(tag, msg, null); }
    public void info(String tag, String msg) { i(tag, msg, null); }
    public void warn(String tag, String msg) { w(tag, msg, null); }
    public void error(String tag, String msg, Throwable t) { e(tag, msg, t); }
}
