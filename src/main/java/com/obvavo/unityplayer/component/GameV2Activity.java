/*
 * Connects a Unity game to ad loading, a user center, analytics and device features, all through
 * one activity. Game calls to show an ad are first throttled against a time window taken from the
 * shared ObvavoAdConfSyncManager config, then posted to the UI thread as runnables. User-center
 * calls go to the UserCenter singleton, and each result is relayed to an optional listener.
 * onCreate runs SDK initialization, listens for the close-system-dialogs broadcast and starts a
 * switch query. requestPermissionsResult registers this activity with the ad managers once, and
 * onDestroy removes it from three of them.
 */
package com.obvavo.unityplayer.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.obvavo.ads.component.ObvavoSplashActivity;
import com.obvavo.ads.manager.ObvavoAdConfSyncManager;
import com.obvavo.unityplayer.bridge.AdBridge;
import com.obvavo.unityplayer.bridge.AdControlBridge;
import com.obvavo.unityplayer.bridge.ObvavoBridge;
import com.obvavo.unityplayer.bridge.PrimitiveBridge;
import com.obvavo.unityplayer.bridge.UserCenterBridge;
import com.obvavo.unityplayer.listen.RewardListener;
import com.obvavo.unityplayer.listen.UserCenterApiListener;
import com.unity3d.player.UnityPlayerActivity;

import sdk.core.ads.AdType;
import sdk.core.ads.DatabaseHelper;
import sdk.core.ads.conf.dto.AdChannelGameDTO;
import sdk.core.ads.hub.ActivityCleanupTask;
import sdk.core.ads.hub.AdHub;
import sdk.core.ads.loader.AdLoaderManager;
import sdk.core.ads.loader.ExclusionFilter;
import sdk.core.ads.loader.callback.AdCallback;
import sdk.core.ads.loader.event.AdEventListener;
import sdk.core.ads.loader.listener.AdListener;
import sdk.core.ads.loader.refresh.RefreshHolder;
import sdk.core.ads.loader.refresh.RefreshTask;
import sdk.core.common.PlatformUtil;
import sdk.core.common.analytics.Analytics;
import sdk.core.common.analytics.AnalyticsTracker;
import sdk.core.common.collection.ContentStateController;
import sdk.core.common.gameswitch.GameSwitchManager;
import sdk.core.common.gameswitch.SwitchQueryTask;
import sdk.core.common.init.InitResultForwarder;
import sdk.core.common.init.SdkInitHolder;
import sdk.core.common.init.SdkInitializer;
import sdk.core.common.util.ActivityStateRegistry;
import sdk.core.common.util.LocalStore;
import app.game.store.MapWrapper;
import sdk.core.common.util.PrefsStore;
import sdk.core.common.util.TaskScheduler;
import sdk.core.common.util.TimingUtil;
import sdk.core.common.util.ValueHolder;
import sdk.core.platform.Platform;
import sdk.core.platform.config.DelayRange;
import sdk.core.unityplayer.task.AppChannel;
import sdk.core.unityplayer.task.BannerCloseRunnable;
import sdk.core.unityplayer.task.BannerShowRunnable;
import sdk.core.unityplayer.task.CloseDialogReceiver;
import sdk.core.unityplayer.task.ColdStartRunnable;
import sdk.core.unityplayer.task.InitCallback;
import sdk.core.unityplayer.task.InitCallbackAdapter;
import sdk.core.unityplayer.task.InitRunnable;
import sdk.core.unityplayer.task.InterstitialRunnable;
import sdk.core.unityplayer.task.LoadingRunnable;
import sdk.core.unityplayer.task.NativeCloseRunnable;
import sdk.core.unityplayer.task.NativeShowRunnable;
import sdk.core.unityplayer.task.PermissionCallback;
import sdk.core.unityplayer.task.RefreshRunnable;
import sdk.core.unityplayer.task.RewardRunnable;
import sdk.core.unityplayer.task.ToastRunnable;
import sdk.core.usercenter.UserCenter;
import sdk.core.usercenter.UserCenterCallback;
import sdk.core.usercenter.UserCenterPlatform;
import sdk.core.usercenter.model.AuthResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the single receiver for every bridge call from the game and as the listener and callback
 * for the ad managers it registers with. Its state is mostly timestamps that throttle repeated
 * show requests.
 */
public class GameV2Activity extends UnityPlayerActivity implements AdBridge, UserCenterBridge, PrimitiveBridge, AdControlBridge, ObvavoBridge, AdEventListener, AdCallback, AdListener {

    /**
     * The same instance is posted each time scheduleInitTask runs, and both doLogin and
     * requestPermissionsResult call that, so it can be posted more than once.
     */
    public final Runnable initRunnable = new InitRunnable(this);
    /**
     * Starts at 1; nothing in this class assigns it, so obtainBangsHeight reports 1 unless other
     * code sets the public field.
     */
    public int bangsHeight = 1;
    public static final List<AdType> INTERSTITIAL_AD_TYPES = Arrays.asList(AdType.INTERSTITIAL_AD, AdType.INTERSTITIAL_VIDEO_AD, AdType.NATIVE_INTERS_AD, AdType.NATIVE_INTERS_VIDEO_AD);
    /**
     * Assigned and registered in onCreate for the close-system-dialogs broadcast.
     */
    public BroadcastReceiver closeDialogReceiver;
    /**
     * Flips to true on the first requestPermissionsResult call, so ad registration, loading and
     * the banner refresh timer are set up once per activity instance.
     */
    public boolean permissionsRequested = false;
    /**
     * Each ShowRewardVideoAd call replaces the stored listener, so only the most recent one is
     * held.
     */
    public RewardListener rewardListener;
    /**
     * Epoch milliseconds of the last native show that passed the throttle; 0 makes the first call
     * pass, because the elapsed time is then huge.
     */
    public long lastNativeShowTime = 0L;
    public long lastBannerShowTime = 0L;
    /**
     * A non-zero value marks a splash request for onResume to act on; onResume resets it to 0.
     */
    public long pendingSplashTime;

    @Override
    public void ShowInterstitialAd() {
        // The last show time is static, so the window is shared by every instance of this
        // activity.
        long elapsed = System.currentTimeMillis() - ObvavoAdConfSyncManager.lastInterstitialShowTime;
        ObvavoAdConfSyncManager manager = ObvavoAdConfSyncManager.getInstance();
        // The threshold is the configured interval, or 0 when no config is loaded, so nothing is
        // throttled before config arrives. For example, with the default 3000 ms, a call 2000 ms
        // after the last recorded show returns early. The timestamp is static on
        // ObvavoAdConfSyncManager and is not set here, so this check depends on whoever records the
        // show.
        if (elapsed < (manager.isConfEmpty() ? 0L : manager.getLong("showIntersIntervalTime", 3000L))) {
            // Reads the configured interval once more; the result is not used.
            ObvavoAdConfSyncManager current = ObvavoAdConfSyncManager.getInstance();
            if (!current.isConfEmpty()) {
                current.getLong("showIntersIntervalTime", 3000L);
            }
            return;
        }
        // Reached only when the window has passed; the runnable does the actual showing on the UI
        // thread.
        this.runOnUiThread(new InterstitialRunnable(this, 0));
    }

    @Override
    public void ShowNativeBannerAd(int preLoad) {
        long now = System.currentTimeMillis();
        ObvavoAdConfSyncManager manager = ObvavoAdConfSyncManager.getInstance();
        // Unlike the interstitial check, the banner window is 1000 ms even before config loads. A
        // call 500 ms after the last accepted one returns early, and because the timestamp is
        // written only on acceptance, rejected calls do not extend the window.
        if (now - this.lastBannerShowTime < (manager.isConfEmpty() ? 1000L : manager.getLong("showBannerIntervalTime", 1000L))) {
            ObvavoAdConfSyncManager current = ObvavoAdConfSyncManager.getInstance();
            if (!current.isConfEmpty()) {
                current.getLong("showBannerIntervalTime", 1000L);
            }
            return;
        }
        // Recorded before the runnable is posted, so a second call arriving before the UI thread
        // runs is still throttled.
        this.lastBannerShowTime = now;
        this.runOnUiThread(new BannerShowRunnable(this));
    }

    @Override
    public void ShowNativeVideoAd(int x, int y, int width, int height) {
        // Delegates to ShowNativeAd, so this method, ShowNativeAdV2 and ShowNativeAd all share
        // lastNativeShowTime and one throttle window.
        this.ShowNativeAd(x, y, width, height);
    }

    @Override
    public void ShowNativeAdV2(int x, int y, int width, int height) {
        this.ShowNativeAd(x, y, width, height);
    }

    @Override
    public void ShowSplashAd() {
        // Takes the first hot-start splash config and falls back to the native hot-start variant;
        // if both lookups give null, the method does nothing.
        AdChannelGameDTO splashConfig = ContentStateController.first(ObvavoAdConfSyncManager.getInstance().getAdConfs(AdType.SPLASH_HOT_START_AD));
        if (splashConfig == null) {
            splashConfig = ContentStateController.first(ObvavoAdConfSyncManager.getInstance().getAdConfs(AdType.NATIVE_SPLASH_HOT_START_AD));
        }
        if (splashConfig != null) {
            long now = System.currentTimeMillis();
            ObvavoAdConfSyncManager manager = ObvavoAdConfSyncManager.getInstance();
            // The window is 3000 ms both with and without loaded config. The static
            // lastSplashShowTime is not written here, so repeated calls are throttled only if
            // something else records the show.
            if (now - ObvavoAdConfSyncManager.lastSplashShowTime < (manager.isConfEmpty() ? 3000L : manager.getLong("showSplashIntervalTime", 3000L))) {
                ObvavoAdConfSyncManager current = ObvavoAdConfSyncManager.getInstance();
                if (!current.isConfEmpty()) {
                    current.getLong("showSplashIntervalTime", 3000L);
                }
            } else {
                Intent intent = new Intent(this, ObvavoSplashActivity.class);
                // The chosen config travels to the splash activity as the "splashConf" extra.
                intent.putExtra("splashConf", splashConfig);
                this.startActivity(intent);
            }
        }
    }

    @Override
    public void closeBannerAd() {
        this.runOnUiThread(new BannerCloseRunnable(this));
    }

    @Override
    public void closeNativeAd() {
        this.runOnUiThread(new NativeCloseRunnable(this));
    }

    @Override
    public int obtainBangsHeight() {
        return this.bangsHeight;
    }

    @Override
    public void ShowBannerAd() {
        // Goes through the same banner throttle as direct ShowNativeBannerAd calls.
        this.ShowNativeBannerAd(200);
    }

    @Override
    public void ShowRewardVideoAd(RewardListener listener) {
        // Stored before posting so the reward runnable, which runs later on the UI thread, can
        // reach the listener.
        this.rewardListener = listener;
        this.runOnUiThread(new RewardRunnable(this));
    }

    @Override
    public void doLogin(UserCenterApiListener listener) {
        // Before logging in, it initializes the interstitial manager for this activity, posts the
        // loading and refresh runnables and schedules the init task; these steps run whatever the
        // login outcome is.
        AdHub.interstitialManager().init(this);
        this.showLoading();
        this.refresh();
        this.scheduleInitTask();
        UserCenter.INSTANCE.login(this, new UserCenterCallback() {
            @Override
            public void onSuccess(int code, AuthResult authResult) {
                Analytics.getInstance().onEvent("loginSuccess");
                UserCenterApiListener userCenterApiListener = listener;
                if (userCenterApiListener != null) {
                    // Login success passes the message to the listener, while doGetUserInfo and
                    // doGetTokenAndSsoid pass the data field instead.
                    userCenterApiListener.onSuccess(code, authResult.getMessage());
                }
            }

            @Override
            public void onFailed(int code, AuthResult authResult) {
                // A failure is logged with its message as the event value; the listener then also
                // gets the extra field.
                Analytics.getInstance().onEventWithValue("loginFailed", authResult.getMessage());
                UserCenterApiListener userCenterApiListener = listener;
                if (userCenterApiListener != null) {
                    userCenterApiListener.onFailed(code, authResult.getMessage(), authResult.extra);
                }
            }
        });
    }

    @Override
    public void doGetUserInfo(UserCenterApiListener listener) {
        UserCenter.INSTANCE.getUserInfo(this, new UserCenterCallback() {
            @Override
            public void onSuccess(int code, AuthResult authResult) {
                UserCenterApiListener userCenterApiListener = listener;
                if (userCenterApiListener != null) {
                    // A null listener makes the result go nowhere; the call is still made.
                    userCenterApiListener.onSuccess(code, authResult.data);
                }
            }

            @Override
            public void onFailed(int code, AuthResult authResult) {
                UserCenterApiListener userCenterApiListener = listener;
                if (userCenterApiListener != null) {
                    userCenterApiListener.onFailed(code, authResult.getMessage(), authResult.extra);
                }
            }
        });
    }

    @Override
    public void doGetTokenAndSsoid(UserCenterApiListener listener) {
        UserCenter.INSTANCE.getTokenAndSsoid(this, new UserCenterCallback() {
            @Override
            public void onSuccess(int code, AuthResult authResult) {
                UserCenterApiListener userCenterApiListener = listener;
                if (userCenterApiListener != null) {
                    userCenterApiListener.onSuccess(code, authResult.data);
                }
            }

            @Override
            public void onFailed(int code, AuthResult authResult) {
                UserCenterApiListener userCenterApiListener = listener;
                if (userCenterApiListener != null) {
                    userCenterApiListener.onFailed(code, authResult.getMessage(), authResult.extra);
                }
            }
        });
    }

    @Override
    public void doExit(UserCenterApiListener listener) {
        UserCenter userCenter = UserCenter.INSTANCE;
        // The exit callback has an empty body, so nothing runs after exitGame returns through it.
        UserCenterPlatform.ExitCallback exitCallback = new UserCenterPlatform.ExitCallback() {};
        UserCenterPlatform platform = userCenter.platform;
        // With no platform set, the call does nothing; onKeyDown relies on this when it routes the
        // back key here.
        if (platform != null) {
            platform.exitGame(this, exitCallback);
        }
    }

    @Override
    public void gameLevelEvent(String name, int status, long duration, String level) {
        AnalyticsTracker tracker = Analytics.getInstance();
        // Packs the four arguments under fixed keys into one parameter map, and sends it as a
        // single event.
        MapWrapper map = new MapWrapper();
        map.params.put("game_level", name);
        map.params.put("game_status", status);
        map.params.put("game_duration", duration);
        map.params.put("game_user_level", level);
        tracker.onEventWithParams("um_plus_game_level", map);
    }

    @Override
    public void ordinaryEvent(String eventName) {
        Analytics.getInstance().onEvent(eventName);
    }

    @Override
    public boolean isReady() {
        AdLoaderManager manager = AdHub.rewardManager();
        List<Object> excluded = Collections.emptyList();
        // Copies the keys of the loaded-ad map for this activity into a new set, so the filter
        // below works on the copy and leaves the manager's map as it is.
        HashSet<Object> readyKeys = new HashSet<>(manager.getState(this).loadedAds.keySet());
        ContentStateController.filter(readyKeys, new ExclusionFilter(excluded));
        // True when at least one key is left after filtering with an exclusion filter built from
        // an empty list.
        return readyKeys.size() > 0;
    }

    @Override
    public void jumpLeisureSubject() {
        UserCenter userCenter = UserCenter.INSTANCE;
        // The platform jump happens only on OPPO, but the hot-start suppression flag below is set
        // on every platform.
        if (userCenter.platform != null && PlatformUtil.getPlatform() == Platform.OPPO) {
            userCenter.platform.jumpLeisureSubject();
        }
        ObvavoSplashActivity.hotStartState.suppressed.set(true);
    }

    @Override
    public void ShowNativeAd(int x, int y, int width, int height) {
        long now = System.currentTimeMillis();
        ObvavoAdConfSyncManager manager = ObvavoAdConfSyncManager.getInstance();
        // The window is 0 before config loads, so every call passes, and 3000 ms by default once
        // config is present.
        if (now - this.lastNativeShowTime < (manager.isConfEmpty() ? 0L : manager.getLong("showNativeIntervalTime", 3000L))) {
            ObvavoAdConfSyncManager current = ObvavoAdConfSyncManager.getInstance();
            if (!current.isConfEmpty()) {
                current.getLong("showNativeIntervalTime", 3000L);
            }
            return;
        }
        this.lastNativeShowTime = now;
        // The runnable receives width and height before x and y, plus a trailing 1.
        this.runOnUiThread(new NativeShowRunnable(this, width, height, x, y, 1));
    }

    @Override
    public void requestPermissionsResult(boolean granted) {
        if (!this.permissionsRequested) {
            this.permissionsRequested = true;
            // Registers this activity as listener with the native, reward and interstitial
            // managers. The interstitial manager loads with true, the native and reward managers
            // with false, and the splash manager is initialized in between.
            AdHub.nativeManager().register(this, this);
            AdHub.rewardManager().register(this, this);
            AdHub.interstitialManager().register(this, this);
            AdHub.interstitialManager().load(this, true);
            AdHub.splashManager().init(this);
            AdHub.nativeManager().load(this, false);
            AdHub.rewardManager().load(this, false);
            // Platform configs are optional; when present, InitCallbackAdapter is applied to each
            // entry in turn.
            Object rulesObj = ValueHolder.ofNullable(ObvavoAdConfSyncManager.getInstance().getPlatformConfs()).value;
            if (rulesObj != null) {
                List rules = (List) rulesObj;
                ContentStateController.forEach(rules, new InitCallbackAdapter(this));
            }
            this.scheduleInitTask();
            AdLoaderManager.ActivityState state = AdHub.bannerManager().getState(this);
            // The refresh task is kept in the banner state's extension, so a state that already
            // has one gets no second timer; a new one first fires after 60000 ms and then every
            // 60000 ms.
            if (((RefreshHolder) state.extension).refreshTask == null) {
                RefreshTask timerTask = new RefreshTask(this);
                TaskScheduler.scheduleAtFixedRate(timerTask, 60000L, 60000L);
                ((RefreshHolder) state.extension).refreshTask = timerTask;
            }
        }
        // Runs on every call, including calls after the one-time setup has already been done.
        UserCenter.INSTANCE.login(this, new PermissionCallback(this));
    }

    @Override
    public void showUserAgreement() {
        this.showUserAgreementPage();
    }

    @Override
    public void showPrivacyPolicy() {
        this.showPrivacyPolicyPage();
    }

    @Override
    public void showToast(String message) {
        this.runOnUiThread(new ToastRunnable(this, message));
    }

    @Override
    public String queryPlatform() {
        return PlatformUtil.getPlatform().platformName;
    }

    @Override
    public void hideObvavoLogoPage(boolean animated) {
        super.hideObvavoLogoPage(animated);
        // The flag is false on the first run, so the first call only stores true and shows no
        // cold-start splash. From then on, each call looks up a splash config, standard type first
        // and native type second, and launches the splash activity if either exists.
        if (PrefsStore.getInstance().getBoolean("allow_launch_cold_start_splash_ad", false)) {
            AdChannelGameDTO splashConfig = ContentStateController.first(ObvavoAdConfSyncManager.getInstance().getAdConfs(AdType.SPLASH_AD));
            if (splashConfig == null) {
                splashConfig = ContentStateController.first(ObvavoAdConfSyncManager.getInstance().getAdConfs(AdType.NATIVE_SPLASH_AD));
            }
            if (splashConfig != null) {
                Intent intent = new Intent(this, ObvavoSplashActivity.class);
                intent.putExtra("splashConf", splashConfig);
                this.startActivity(intent);
            }
        } else {
            PrefsStore.getInstance().putBoolean("allow_launch_cold_start_splash_ad", true);
        }
        // Runs in both branches, after any splash activity has been started.
        this.mWaitRunHost.runWaiting();
    }

    @Override
    public void shock(int intensity, int duration) {
        // The input is scaled from a 0–100 range onto the platform's 1–255 amplitude scale: 100
        // becomes 255 and 50 becomes 127 after truncation; 0 and less give 1, above 100 gives 255.
        int amplitude = Math.max(1, Math.min(255, (int) ((intensity) * 2.55f)));
        Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Returns before cancelling, so a device without a vibrator sees no call on the vibrator
        // beyond the check.
        if (!vibrator.hasVibrator()) return;
        // Limits the duration to 300–5000 ms: 100 becomes 300 and 10000 becomes 5000.
        int clampedDuration = Math.max(300, Math.min(5000, duration));
        // Stops any vibration still running, so the new pattern replaces it and does not overlap
        // it.
        vibrator.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(clampedDuration, amplitude));
        } else {
            // Before API level 26 there is no amplitude control, so only the clamped duration is
            // used.
            vibrator.vibrate(clampedDuration);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any throwable from initialization is swallowed, so the receiver registration and the
        // switch query below still run.
        try {
            SdkInitHolder sdkInitHolder = SdkInitHolder.INSTANCE;
            InitCallback initCallback = new InitCallback(this);
            SdkInitializer.InitEvent initEvent = new SdkInitializer.InitEvent();
            SdkInitializer initializable = sdkInitHolder.initializer;
            // Without an initializer, or when it reports that no init is needed, the callback gets
            // the fresh event at once rather than through the forwarder.
            if (initializable != null && initializable.needsInit(this)) {
                sdkInitHolder.initializer.init(this, new InitResultForwarder(sdkInitHolder, initEvent, initCallback));
            } else {
                initCallback.onResult(initEvent);
            }
        } catch (Throwable e1) {
        }
        this.closeDialogReceiver = new CloseDialogReceiver(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        try {
            this.registerReceiver(this.closeDialogReceiver, intentFilter);
        } catch (Throwable e1) {
        }
        // The query is started here for its side effect; its boolean result is not used.
        this.queryGameSwitchStatus();
    }

    // Posts the init task after the configured delay.
    public void scheduleInitTask() {
        DelayRange initDelay = DatabaseHelper.initDelay;
        // The delay is resolved from the shared min–max range each time, so separate posts may
        // wait for different lengths.
        TaskScheduler.postDelayed(this.initRunnable, TimingUtil.resolveDelay(initDelay.min, initDelay.max));
    }

    // Runs the cold start task now if the activity is ready, else queues it.
    public void runColdStart(boolean isReLaunch) {
        ActivityStateRegistry registry = ActivityStateRegistry.getInstance();
        Runnable coldStart = new ColdStartRunnable(this, isReLaunch);
        // An activity with no registry entry gets neither an immediate run nor a queued task; the
        // task is dropped.
        Object entryObj = ValueHolder.ofNullable(registry.states.get(this)).value;
        if (entryObj != null) {
            ActivityStateRegistry.StateEntry entry = (ActivityStateRegistry.StateEntry) entryObj;
            if (entry.ready) {
                coldStart.run();
            } else {
                entry.pendingTasks.add(coldStart);
            }
        }
    }

    public void showLoading() {
        this.runOnUiThread(new LoadingRunnable(this));
    }

    public final void refresh() {
        this.runOnUiThread(new RefreshRunnable(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.pendingSplashTime != 0) {
            long elapsed = System.currentTimeMillis() - this.pendingSplashTime;
            // A negative elapsed time, meaning a stored time later than now, skips the splash, but
            // the pending mark is cleared either way, so each mark is acted on at most once.
            if (elapsed >= 0) {
                // ShowSplashAd still applies its own config lookup and 3000 ms window, so this may
                // end without a splash.
                this.ShowSplashAd();
            }
            this.pendingSplashTime = 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this activity from the interstitial, native and reward listener lists it joined
        // in requestPermissionsResult, then posts further cleanup to the scheduler.
        AdHub.interstitialManager().getState(this).listeners.remove(this);
        AdHub.nativeManager().getState(this).listeners.remove(this);
        AdHub.rewardManager().getState(this).listeners.remove(this);
        TaskScheduler.post(new ActivityCleanupTask(this));
    }

    @Override
    public boolean queryGameSwitchStatus() {
        // Double-checked creation under the class lock, so concurrent callers end up sharing one
        // GameSwitchManager.
        if (GameSwitchManager.instance == null) {
            synchronized (GameSwitchManager.class) {
                if (GameSwitchManager.instance == null) {
                    GameSwitchManager.instance = new GameSwitchManager();
                }
            }
        }
        GameSwitchManager switchManager = GameSwitchManager.instance;
        String packageName = this.getPackageName();
        String versionName = this.getVersionName();
        AppChannel channel = AppChannel.INSTANCE;
        // The query runs asynchronously, so the value read below comes from what is already
        // stored, not from this query.
        TaskScheduler.execute(new SwitchQueryTask(switchManager, packageName, versionName, channel));
        // The stored value defaults to 1, so the method returns false until a 0 has been stored
        // under that key.
        return LocalStore.open("obvavoConf").getInt("c_g_s_k", 1) == 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the splash activity is showing, back and home presses are consumed here and go no
        // further.
        if (ObvavoSplashActivity.isShowing.get() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed after doExit, so the superclass never sees it.
            this.doExit(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
