// Stand-in for the ad SDK's template interstitial: loads a plain ad at once and shows it over the activity.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class InterstitialAd {
    private final Activity activity;
    private IInterstitialAdListener listener;
    private View view;

    public InterstitialAd(Activity activity, String posId) { this.activity = activity; }

    public void setAdListener(IInterstitialAdListener listener) { this.listener = listener; }

    public void loadAd() { listener.onAdReady(); }

    public void showAd() {
        view = StandInAd.view(activity, () -> listener.onAdClick(), () -> { destroyAd(); listener.onAdClose(); });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, MATCH_PARENT, MATCH_PARENT);
        listener.onAdShow();
    }

    public void destroyAd() {
        StandInAd.remove(view);
        view = null;
    }
}
