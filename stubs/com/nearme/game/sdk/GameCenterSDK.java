// Stand-in for the game-center sign-in SDK: signs in a local player; only a test's own call makes it refuse.
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

public class GameCenterSDK {
    private static final GameCenterSDK INSTANCE = new GameCenterSDK();
    private static final String TOKEN = "local-token";
    private static final String SSOID = "local-player";
    private static volatile String refusal;

    /**
     * An empty body in this stub, so appSecret and context are ignored, while the real SDK sets
     * itself up with them.
     */
    public static void init(String appSecret, Context context) {}

    public static GameCenterSDK getInstance() { return INSTANCE; }

    /** Makes every sign-in call fail with this message; null signs in again. */
    public static void refuseSignIn(String message) { refusal = message; }

    public void doLogin(Context context, ApiCallback callback) { answer(callback, "login success"); }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        answer(callback, "{\"token\":\"" + TOKEN + "\",\"ssoid\":\"" + SSOID + "\"}");
    }

    public void doGetUserInfo(ReqUserInfoParam param, ApiCallback callback) {
        if (!TOKEN.equals(param.token)) callback.onFailure("invalid token", 1002);
        else answer(callback, "{\"ssoid\":\"" + param.ssoid + "\",\"nickName\":\"Local player\"}");
    }

    public void doGetVerifiedInfo(ApiCallback callback) { answer(callback, "18"); }

    public void onExit(Activity activity, GameExitCallback callback) { callback.exitGame(); }

    public void jumpLeisureSubject() { Log.i("GameCenterSDK", "jumpLeisureSubject"); }

    private static void answer(ApiCallback callback, String result) {
        if (refusal != null) callback.onFailure(refusal, -1);
        else callback.onSuccess(result);
    }
}
