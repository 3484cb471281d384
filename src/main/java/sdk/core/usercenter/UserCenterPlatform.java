package sdk.core.usercenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/** A platform's sign-in service, created by UserCenter from the platform's user-center class. */
public interface UserCenterPlatform {

    /**
     * UserCenter.init calls this at most once.
     */
    void initUserCenter(Application application);

    /**
     * Exactly one of the listener's methods reports the outcome.
     */
    void login(Activity activity, LoginListener listener);

    void getUserInfo(Context context, UserInfoListener listener);

    void getUserSignature(Context context, SignatureListener listener);

    void exitGame(Activity activity, ExitCallback listener);

    void jumpLeisureSubject();

    /** Handed to exitGame by the game; nothing is called back before its process ends. */
    interface ExitCallback {}

    interface LoginListener {
        void onSuccess(String message);

        void onFailed(int code, String message);
    }

    interface UserInfoListener {
        void onSuccess(String userInfo);

        void onFailed(int code, String message);
    }

    interface SignatureListener {
        void onSuccess(String token, String ssoid);

        void onFailed(int code, String message);
    }
}
