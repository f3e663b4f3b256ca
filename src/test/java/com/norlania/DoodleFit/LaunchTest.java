/*
 * Launches the game once and checks what launch sets up: broadcast receivers, the GL content view,
 * billing availability, the ad helper's mode and cache, and the analytics session. It then tears
 * the activity down and checks that the screen-off receiver is gone and that a service connection
 * was unbound.
 */
package com.norlania.DoodleFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import com.norlania.DoodleFit.iab.InAppBillingWrapper;
import com.norlania.ads.NorlaniaAds;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;

public class LaunchTest extends GameTest {
    @Test
    public void launchSetsUpEveryPartAndTeardownReleasesThem() {
        // Forced on first, so the later assertFalse shows that launch itself resets it.
        DoodleFitActivity.DFDEBUG = true;
        ActivityController<DoodleFitActivity> game = launch();
        DoodleFitActivity activity = game.get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // Exactly one SCREEN_OFF receiver, so launch registers it only once.
        assertEquals(1, app.getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        // Each of the other four actions must reach an ActionReceiver; only the first receiver
        // registered for each is checked.
        for (String action : Arrays.asList(Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT,
                AudioManager.RINGER_MODE_CHANGED_ACTION, "com.android.internal.policy.impl.PhoneWindowManager.DELAYED_KEYGUARD"))
            assertTrue(action, app.getReceiversForIntent(new Intent(action)).get(0) instanceof ActionReceiver);
        // the manifest does not mark the app debuggable
        assertFalse(DoodleFitActivity.DFDEBUG);
        assertTrue(Start.contentView(activity) instanceof DoodleFitGLSurfaceView);
        // True because the bind reaches the binder registered in GameTest; InAppBillingWrapperTest
        // shows the same call false without it.
        assertTrue(InAppBillingWrapper.IsAvailable());
        assertEquals(1, NorlaniaAds.getInstance().getMode()); // MODE_NORMALRES: the display is 320 px wide
        assertTrue(NorlaniaAds.getInstance().getCache() != null);
        assertEquals("session started: YOUR_FLURRY_API_KEY", logOf("FlurryAgent").get(0));

        game.pause().stop().destroy();
        List<String> flurry = logOf("FlurryAgent");
        assertEquals("session ended", flurry.get(flurry.size() - 1));
        assertTrue(app.getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        // One unbound connection shows that teardown called unbindService for the connection bound
        // at launch.
        assertEquals(1, app.getUnboundServiceConnections().size());
    }
}
