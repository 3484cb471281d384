// Stand-in for the ad SDK's template banner: loads a plain ad at once; its view reports clicks and closes.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.view.View;

import com.heytap.msp.mobad.api.listener.IBannerAdListener;

public class BannerAd {
    private final Activity activity;
    private IBannerAdListener listener;
    private View view;

    public BannerAd(Activity activity, String posId) { this.activity = activity; }

    public void setAdListener(IBannerAdListener listener) { this.listener = listener; }

    public void loadAd() { listener.onAdReady(); }

    public View getAdView() {
        if (view == null) {
            view = StandInAd.view(activity, () -> listener.onAdClick(), () -> { destroyAd(); listener.onAdClose(); });
            listener.onAdShow();
        }
        return view;
    }

    public void destroyAd() {
        StandInAd.remove(view);
        view = null;
    }
}
