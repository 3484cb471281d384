// Stand-in for the ad SDK's reward video: a plain ad whose "video" ends at once, so it rewards on show.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class RewardVideoAd {
    private final Context context;
    private final IRewardVideoAdListener listener;
    private View view;

    /**
     * posId is ignored in this stub, while the real SDK loads the ad of that placement ID.
     */
    public RewardVideoAd(Context context, String posId, IRewardVideoAdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadAd() { listener.onAdSuccess(); }

    public void showAd() {
        view = StandInAd.view(context, listener::onAdClick, () -> { destroyAd(); listener.onVideoPlayClose(); });
        ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(view, MATCH_PARENT, MATCH_PARENT);
        listener.onVideoPlayStart();
        listener.onReward();
    }

    public void destroyAd() {
        StandInAd.remove(view);
        view = null;
    }
}
