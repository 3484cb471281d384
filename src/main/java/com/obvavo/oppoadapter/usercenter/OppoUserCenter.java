/*
 * Exposes OPPO game-center login, user info, signature, real-name info and exit through the
 * UserCenterPlatform interface. Every one of these except jumpLeisureSubject is wrapped in a task
 * and handed to a single InitHost instead of calling the SDK directly. initUserCenter initializes
 * GameCenterSDK and then marks that host initialized, but only in the main process.
 */
package com.obvavo.oppoadapter.usercenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvavo.ads.manager.ObvavoAdConfSyncManager;
import com.nearme.game.sdk.GameCenterSDK;

import sdk.lib.common.util.InitHost;
import app.zeus.process.ProcessUtils;
import sdk.lib.oppo.usercenter.ExitTask;
import sdk.lib.oppo.usercenter.LoginTask;
import sdk.lib.oppo.usercenter.SignatureTask;
import sdk.lib.oppo.usercenter.UserInfoTask;
import sdk.lib.oppo.usercenter.VerifiedInfoTask;
import sdk.core.usercenter.UserCenterPlatform;
import sdk.lib.user.VerifiedInfoListener;

@Keep
public class OppoUserCenter implements UserCenterPlatform {

    private final InitHost mInitHost;

    public OppoUserCenter() {
        mInitHost = new InitHost();
    }

    /**
     * Passes this user center into the task, so the task can call back into it.
     */
    public void doGetVerifiedInfo(Activity activity, VerifiedInfoListener listener) {
        mInitHost.execute(new VerifiedInfoTask(this, listener));
    }


    @Override
    public void exitGame(Activity activity, ExitCallback listener) {
        mInitHost.execute(new ExitTask(activity, listener));
    }

    @Override
    public void getUserInfo(Context context, @NonNull UserInfoListener listener) {
        // UserInfoTask acts as the SignatureListener here, so user info is fetched by running the
        // signature flow first and handing its result to that task.
        getUserSignature(context, new UserInfoTask(this, listener));
    }

    @Override
    public void getUserSignature(Context context, @NonNull SignatureListener listener) {
        mInitHost.execute(new SignatureTask(this, listener));
    }

    @Override
    public void initUserCenter(@NonNull Application application) {
        // Only the process whose name equals the package name runs setup. In any other process
        // GameCenterSDK.init and markInitialized are both skipped. The login secret falls back to
        // an empty string when no synced value exists.
        if (application.getPackageName().equals(ProcessUtils.INSTANCE.getProcessName(application))) {
            final String appSecret = ObvavoAdConfSyncManager.getInstance()
                    .getString(APP_LOGIN_SECRET_ID_KEY, "");
            GameCenterSDK.init(appSecret, application);
            //Finally to execute Initialization tasks.
            mInitHost.markInitialized();
        }
    }


    @Override
    public void jumpLeisureSubject() {
        // Calls the SDK directly rather than through mInitHost, so it depends on initUserCenter
        // having already run.
        GameCenterSDK.getInstance().jumpLeisureSubject();
    }


    @Override
    public void login(Activity activity, @NonNull LoginListener listener) {
        mInitHost.execute(new LoginTask(this, activity, listener));
    }

    public static final String APP_LOGIN_SECRET_ID_KEY = "oppoLoginSecret";
}
