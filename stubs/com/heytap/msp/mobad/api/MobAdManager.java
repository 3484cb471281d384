// Stand-in for the ad SDK's entry point: records the app id and init parameters; serves no ads itself.
package com.heytap.msp.mobad.api;

import android.content.Context;

public class MobAdManager {
    private static final MobAdManager INSTANCE = new MobAdManager();
    public String appId;
    public InitParams initParams;

    public static MobAdManager getInstance() { return INSTANCE; }

    public void init(Context context, String appId, InitParams initParams) {
        this.appId = appId;
        this.initParams = initParams;
    }

    public String getSdkVerName() { return "stand-in"; }
}
