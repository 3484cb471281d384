// Stand-in for the ad SDK's reward video callbacks.
package com.heytap.msp.mobad.api.listener;

public interface IRewardVideoAdListener {
    void onAdSuccess();

    void onAdFailed(int code, String msg);

    void onAdClick();

    void onVideoPlayStart();

    void onReward();

    void onVideoPlayClose();
}
