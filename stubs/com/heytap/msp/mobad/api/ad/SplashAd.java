// Stand-in for the ad SDK's splash: loads a plain ad at once; closing it reports the dismissal.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.heytap.msp.mobad.api.listener.ISplashAdListener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class SplashAd {
    private final Activity activity;
    private final ISplashAdListener listener;
    private View view;

    /**
     * posId is ignored here, unlike the real SDK, which loads the splash ad of that placement ID.
     */
    public SplashAd(Activity activity, String posId, ISplashAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() { listener.onAdReady(); }

    public void showAd(ViewGroup parent) {
        view = StandInAd.view(activity, listener::onAdClick, () -> { destroyAd(); listener.onAdDismissed(); });
        parent.addView(view, MATCH_PARENT, MATCH_PARENT);
        listener.onAdShow();
    }

    public void destroyAd() {
        StandInAd.remove(view);
        view = null;
    }
}
