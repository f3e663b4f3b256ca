package com.norlania.DoodleFit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.StoreBillingBinder;
import com.norlania.DoodleFit.iab.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the game under Robolectric, the host of this Android code here, doing the
 * host's part and no more, and prints the app's log (the native stand-in's calls among it) to
 * stdout. Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The host's part, which the tests do too. */
    static void host(StoreBillingBinder store) {
        // The store's billing service answers the bind with its stand-in's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(BillingService.STORE_PACKAGE, "StoreBillingBinder"), store);
        // Robolectric's MediaPlayer plays any data source, the raw sounds among them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The view that the activity set as its content. */
    static View contentView(Activity activity) {
        // The content frame's first child is the view passed to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void start() {
        // Robolectric keeps every Log call; this also prints each one to stdout as it happens.
        ShadowLog.stream = System.out;
        host(new StoreBillingBinder());

        ActivityController<DoodleFitActivity> game =
                Robolectric.buildActivity(DoodleFitActivity.class).create().start().resume().visible();
        // Runs what the lifecycle posted to the main looper, the store's answers among it, before
        // the renderer is driven.
        shadowOf(Looper.getMainLooper()).idle();

        // GLSurfaceView's GL thread, played once on the activity's own renderer.
        DoodleFitGLSurfaceView view = (DoodleFitGLSurfaceView) contentView(game.get());
        // Null GL and config: the renderer is called directly with no GL context behind it.
        view.mRenderer.onSurfaceCreated(null, null);
        view.mRenderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        view.mRenderer.onDrawFrame(null);

        // Full teardown, so the pause and session-end paths run too.
        game.pause().stop().destroy();
    }
}
