// Stand-in for the ad SDK's splash callbacks.
package com.heytap.msp.mobad.api.listener;

public interface ISplashAdListener {
    void onAdReady();

    void onAdFailed(int code, String msg);

    void onAdShow();

    void onAdClick();

    void onAdDismissed();
}
