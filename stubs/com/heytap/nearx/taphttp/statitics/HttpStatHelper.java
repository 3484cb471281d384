// Stand-in for the network SDK's HTTP statistics helper: logs each HTTP DNS request outcome.
package com.heytap.nearx.taphttp.statitics;

import android.util.Log;

public class HttpStatHelper {
    /** Statistics app id of the network SDK. */
    public static final int APP_CODE = 1;

    public void reportHttpDns(boolean success, String path, String host, String region, String adg,
                              String aug, String msg) {
        Log.i("HttpStatHelper", "httpdns " + path + " host=" + host + " region=" + region + " adg=" + adg
                + " aug=" + aug + " success=" + success + " msg=" + msg);
    }
}
