/*
 * Gives the game's tests a shared fixture and helpers. launch builds and fully sets up
 * DoodleFitActivity, then runs the queued main-looper work. logOf turns Robolectric's captured log
 * for one tag into message strings in logging order. field reads private instance state by
 * reflection, so tests can inspect the players and pools behind the audio wrappers.
 */
package com.norlania.DoodleFit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.StoreBillingBinder;
import com.norlania.DoodleFit.iab.InAppBillingWrapper;
import com.norlania.ads.NorlaniaAds;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts each test as a new process starts the game (its statics fresh) and does the host's part
 * as the start does: the store stand-in answers the bind, MediaPlayer accepts the raw sounds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * A new StoreBillingBinder for each test instance; tests call markPaid on it to decide what
     * the store reports as bought.
     */
    protected final StoreBillingBinder store = new StoreBillingBinder();

    @Before
    public void newProcess() throws Exception {
        // Static fields keep their values between tests in one JVM, so singletons and flags set by
        // an earlier launch are reset by reflection here.
        setStatic(InAppBillingWrapper.class, "s_iab", null);
        setStatic(NorlaniaAds.class, "s_instance", null);
        setStatic(SoundPoolManager.class, "_instance", null);
        setStatic(MediaPlayerManager.class, "s_instance", null);
        setStatic(AudioWrapper.class, "lastMusicPath", "");
        setStatic(DoodleFitActivity.class, "isActivityPaused", false);
        setStatic(DoodleFitActivity.class, "isScreenOn", true);
        setStatic(DoodleFitActivity.class, "isKeyguardDelayed", false);
        setStatic(DoodleFitActivity.class, "screenOnOffCycle", DoodleFitActivity.SCREEN_CYCLE_RESET);
        // This field is set directly, without reflection; resetting it makes the renderer's first
        // onSurfaceCreated in the next test count as the first.
        DoodleFitRenderer.s_firstCreate = true;

        // Registered after the resets, so the binder is there for any bind the launch makes.
        Start.host(store);
    }

    protected static ActivityController<DoodleFitActivity> launch() {
        // setup runs create, start, postCreate, resume and visible; idle then runs what those
        // steps posted, such as the billing callbacks.
        ActivityController<DoodleFitActivity> game = Robolectric.buildActivity(DoodleFitActivity.class).setup();
        idle();
        return game;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the native stand-in (tag "doodlefit") or another part logged under the tag. */
    protected static List<String> logOf(String tag) {
        // Returns an empty list when nothing logged under the tag.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            lines.add(item.msg);
        return lines;
    }

    protected static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
