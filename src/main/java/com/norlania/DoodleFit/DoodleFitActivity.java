/*
 * Hosts the GL view and the native game, and turns lifecycle callbacks, screen broadcasts and
 * keyguard broadcasts into pausing and resuming rendering. onCreate stores the static instance
 * first, because the receiver, audio, renderer and analytics wrappers all reach the activity
 * through instance(). Static flags for screen, pause, focus, delayed keyguard and the screen-cycle
 * step are written by lifecycle callbacks and by ActionReceiver, and onResume reads them. Static
 * helpers also report version and device details, open URLs and close the activity.
 */
package com.norlania.DoodleFit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.norlania.DoodleFit.iab.InAppBillingWrapper;
import com.norlania.ads.NorlaniaAds;

public class DoodleFitActivity extends Activity {
    /**
     * Overwritten in readApplicationInfo from the debuggable flag, before ads and analytics read
     * it later in onCreate.
     */
    public static boolean DFDEBUG = false;

    public static final String LOG_TAG = "DOODLE";
    /**
     * These flags are static, so ActionReceiver and the lifecycle methods share one copy through
     * instance().
     */
    private static boolean isScreenOn = true;
    private static boolean isActivityPaused = false;
    private static boolean hasActivityFocus = true;
    protected static DoodleFitActivity s_activity;
    private DoodleFitGLSurfaceView mGLView;
    private ApplicationInfo appInfo;
    private PackageInfo pi;
    private boolean glClearNeeded = false;
    /**
     * onPause and onResume set START, screen-off sets MIDDLE and screen-on sets END. RESET is only
     * the initial value.
     */
    public static final int SCREEN_CYCLE_RESET = -1;
    public static final int SCREEN_CYCLE_START = 0;
    public static final int SCREEN_CYCLE_MIDDLE = 1;
    public static final int SCREEN_CYCLE_END = 2;
    private static int screenOnOffCycle = SCREEN_CYCLE_RESET;

    private ActionReceiver actionReceiver;

    // delayed keyguard flag
    private static boolean isKeyguardDelayed = false;

    private Handler gladsHandler = new Handler();
    // delay in ms
    private static final int DELAY_GL_ADS = 500;

    static {
        // Loads the native library when the class loads, before any native method can be called.
        System.loadLibrary("doodlefit");
    }

    public static synchronized DoodleFitActivity instance() {
        return s_activity;
    }

    // Activity methods:
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first, because the setup calls below and the wrappers read it through
        // instance().
        s_activity = this;

        registerActionReceiver();
        // Must run before the ads and analytics calls, so that DFDEBUG already reflects the
        // debuggable flag.
        readApplicationInfo();
        initAudio();
        setupDisplay();

        InAppBillingWrapper.instance().initBilling();

        NorlaniaAds.getInstance().init(this);
        NorlaniaAds.getInstance().setDebug(DFDEBUG);

        FlurryWrapper.init(DFDEBUG);
    }

    @Override
    protected void onStart() {
        super.onStart();
        InAppBillingWrapper.instance().registerObserver();
        FlurryWrapper.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        InAppBillingWrapper.instance().unregisterObserver();
        FlurryWrapper.endSession(this);

        Log.v(LOG_TAG, "--- onStop() --- hasActivityFocus: " + hasActivityFocus);
    }

    @Override
    public void onDestroy() {
        InAppBillingWrapper.instance().closeBilling();

        // Pairs with the registration in onCreate. Setting the field to null stops a second
        // unregister.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view and the native side are paused before the pause flag and the START step are
        // recorded.
        pauseDoodleFit();
        setPaused(true);
        setScreenOnOffCycle(SCREEN_CYCLE_START);

        Log.v(LOG_TAG, "--- onPause() --- hasActivityFocus: " + hasFocus());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // && binds tighter than ||. Rendering resumes if the activity is paused at START (a plain
        // return), or paused at END with no delayed keyguard. Example: pause, then screen off,
        // then screen on gives END; if a delayed keyguard was flagged, the resume is left to the
        // unlock broadcast.
        if(isPaused() && isScreenOnOffCycleStart() || isPaused() && isScreenOnOffCycleEnd() && !isKeyguardDelayed)
            resumeDoodleFit();
        setPaused(false);
        // Back to START, so the next screen cycle is counted from here.
        setScreenOnOffCycle(SCREEN_CYCLE_START);

        Log.v(LOG_TAG, "--- onResume() --- hasActivityFocus: " + hasFocus());
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Stored statically so that ActionReceiver can check focus before resuming.
        hasActivityFocus = hasFocus;

        Log.v(LOG_TAG, "--- onWindowFocusChanged() --- hasActivityFocus: " + hasActivityFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to the native renderer first. Volume keys also go to the system so the
        // volume still changes, and all other keys are reported as handled.
        mGLView.mRenderer.nativeKeyDown(keyCode);

        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        mGLView.mRenderer.nativeKeyUp(keyCode);

        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    // instance methods
    public void pauseDoodleFit() {
        // The GL view is paused before the native side, and resumeDoodleFit uses the same order.
        mGLView.onPause();
        nativePause();
    }

    public void resumeDoodleFit() {
        mGLView.onResume();
        nativeResume();
    }

    public void setScreenOn(boolean s) {
        isScreenOn = s;
    }

    public boolean isScreenOn() { return isScreenOn; }

    public void setScreenOnOffCycle(int state) { screenOnOffCycle = state; }

    public void setKeyguardDelayed(boolean s) {
        isKeyguardDelayed = s;
    }

    public boolean isPaused() { return isActivityPaused; }

    private void setPaused(boolean s) { isActivityPaused = s; }

    public boolean hasFocus() { return hasActivityFocus; }

    private boolean isScreenOnOffCycleStart() { return screenOnOffCycle == SCREEN_CYCLE_START; }

    private boolean isScreenOnOffCycleEnd() { return screenOnOffCycle == SCREEN_CYCLE_END; }

    // private methods
    private void initAudio()
    {
        AudioWrapper.instance().init();
    }

    private void setupDisplay() {
        mGLView = new DoodleFitGLSurfaceView(this);
        setContentView(mGLView);
    }

    private void registerActionReceiver()
    {
        actionReceiver = new ActionReceiver();
        registerReceiver(actionReceiver, actionReceiver.getFilter());
    }

    private void readApplicationInfo()
    {
        PackageManager packMgmr = getPackageManager();

        try {
            String pn = getAppPackageName();
            this.appInfo = packMgmr.getApplicationInfo(pn, 0);
            this.pi = packMgmr.getPackageInfo(pn, 0);
            int flags = pi.applicationInfo.flags;
            // DFDEBUG is true only for debuggable builds.
            DFDEBUG = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Failing to read the package info aborts activity creation.
            throw new RuntimeException("Unable to get application info, aborting..");
        }
    }

    public ApplicationInfo getAppInfo() { return appInfo ; }

    public static String getAppPackageName() {
        // Requires onCreate to have run, since s_activity is null until then.
        return s_activity.getPackageName();
    }

    public static String getVersionName() {
        return s_activity.pi.versionName;
    }

    public static String getVersionCode() {
        // Converts the numeric version code to text, for example 12 becomes "12".
        return "" + s_activity.pi.versionCode;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static void OpenURL(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        s_activity.startActivity(intent);
    }

    public static void Close() {
        s_activity.finish();
    }

    public void setGlClear(boolean enabled) {
        glClearNeeded = enabled;
    }

    public boolean getGlClear(){
        return glClearNeeded;
    }

    public static void showNorlaniaAds() {
        // The handler was created with the activity, so the task runs on the main thread after
        // DELAY_GL_ADS. The ad feed is chosen by DFDEBUG when the task runs.
        s_activity.gladsHandler.postDelayed(new Runnable() {
            public void run() {
                if(DFDEBUG) {
                    NorlaniaAds.getInstance().show("http://www.ads-host.example/ads/df-android-test.xml");
                } else {
                    NorlaniaAds.getInstance().show("http://www.ads-host.example/ads/df-android.xml");
                }
            }
        }, DELAY_GL_ADS);
    }

    // Native methods
    private static native void nativePause();
    private static native void nativeResume();
}
