/*
 * Drives the launched activity through lifecycle calls, system broadcasts, key and touch input,
 * direct renderer calls and audio calls. Most checks read the lines logged under the doodlefit
 * tag, one line per engine call with its arguments. The audio and helper checks read Robolectric's
 * shadows of MediaPlayer, SoundPool and started activities instead. Together with GameTest's
 * static resets, each test's counts start from zero.
 */
package com.norlania.DoodleFit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The game shell: lifecycle, broadcasts, input, rendering, audio and the engine's helper calls. */
public class ShellTest extends GameTest {
    /**
     * The test sends this action itself to mark the keyguard as delayed.
     */
    private static final String DELAYED_KEYGUARD = "com.android.internal.policy.impl.PhoneWindowManager.DELAYED_KEYGUARD";

    private static void broadcast(DoodleFitActivity activity, String action) {
        // The broadcast is delivered on the main looper, so idling afterwards makes sure the
        // receivers have run before the next step.
        activity.sendBroadcast(new Intent(action));
        idle();
    }

    private static int count(String call) {
        // Counts exact matches of the whole call string, arguments included.
        return (int) logOf("doodlefit").stream().filter(call::equals).count();
    }

    @Test
    public void pauseStopsAndResumeRestartsTheEngine() {
        ActivityController<DoodleFitActivity> game = launch();
        game.pause();
        // One pause gives one nativePause.
        assertEquals(1, count("nativePause()"));
        game.resume();
        // One resume after a plain pause gives one nativeResume.
        assertEquals(1, count("nativeResume()"));
    }

    @Test
    public void resumeRuleFollowsTheScreenCycleAndTheDelayedKeyguard() {
        ActivityController<DoodleFitActivity> game = launch();
        DoodleFitActivity activity = game.get();

        // screen off after the pause (MIDDLE): no resume
        game.pause();
        broadcast(activity, Intent.ACTION_SCREEN_OFF);
        assertFalse(activity.isScreenOn());
        game.resume();
        // The count stays 0: this resume leaves the engine paused.
        assertEquals(0, count("nativeResume()"));

        // screen on while paused (END) with the keyguard delayed while it was off: no resume
        game.pause();
        broadcast(activity, Intent.ACTION_SCREEN_OFF);
        // The keyguard broadcast comes while the screen is off, which is what later blocks the
        // resume.
        broadcast(activity, DELAYED_KEYGUARD);
        broadcast(activity, Intent.ACTION_SCREEN_ON);
        game.resume();
        assertEquals(0, count("nativeResume()"));

        // unlock while running resumes and clears the delayed keyguard; END then resumes
        broadcast(activity, Intent.ACTION_USER_PRESENT);
        // USER_PRESENT, arriving while the activity runs, gives the first nativeResume.
        assertEquals(1, count("nativeResume()"));
        game.pause();
        broadcast(activity, Intent.ACTION_SCREEN_OFF);
        broadcast(activity, Intent.ACTION_SCREEN_ON);
        assertTrue(activity.isScreenOn());
        game.resume();
        // The count reaches 2: with no delayed keyguard, the off-then-on cycle lets resume restart
        // the engine.
        assertEquals(2, count("nativeResume()"));

        // the delayed keyguard only counts while the screen is off; screen on while running resumes
        broadcast(activity, DELAYED_KEYGUARD);
        broadcast(activity, Intent.ACTION_SCREEN_ON);
        // The count of 3 comes from SCREEN_ON alone, with the activity running.
        assertEquals(3, count("nativeResume()"));
        game.pause();
        game.resume();
        // A pause and resume with no screen broadcasts restarts the engine, as in the first test.
        assertEquals(4, count("nativeResume()"));

        game.pause().stop().destroy();
        broadcast(activity, Intent.ACTION_USER_PRESENT);
        // After destroy the receivers are gone, so USER_PRESENT changes nothing.
        assertEquals(4, count("nativeResume()"));
    }

    @Test
    public void keysAndTouchesGoToTheEngine() {
        DoodleFitActivity activity = launch().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        // Back is consumed and passed to the engine, and the activity keeps running.
        assertFalse(activity.isFinishing());
        // Volume keys still reach the engine but return false, leaving them to the system.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, volume));
        // The coordinates 10.7 and 20.2 reach the engine as 10 and 20, so they are truncated.
        // ACTION_MOVE arrives as its value, 2.
        Start.contentView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10.7f, 20.2f, 0));

        // 4 and 24 are the values of KEYCODE_BACK and KEYCODE_VOLUME_UP.
        assertEquals(asList("nativeKeyDown(4)", "nativeKeyUp(4)", "nativeKeyDown(24)", "nativeKeyUp(24)",
                "nativeTouchEvent(2, 10, 20)"), logOf("doodlefit"));
    }

    @Test
    public void rendererInitsOnceResizesAndDrawsOrClears() {
        DoodleFitActivity activity = launch().get();
        DoodleFitRenderer renderer = ((DoodleFitGLSurfaceView) Start.contentView(activity)).mRenderer;
        List<String> gl = new ArrayList<>();
        // A dynamic proxy records every GL10 call as its method name plus argument list and
        // returns null from every method.
        GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    gl.add(method.getName() + asList(args));
                    return null;
                });

        renderer.onSurfaceCreated(gl10, null);
        // The second onSurfaceCreated adds no second nativeInit line.
        renderer.onSurfaceCreated(gl10, null);
        // 300 by 200 goes to both nativeResize and resizeCalculations.
        renderer.onSurfaceChanged(gl10, 300, 200);
        renderer.onDrawFrame(gl10);
        activity.setGlClear(true);
        // The first frame renders through the engine. After setGlClear(true), the next frame
        // clears to opaque black and logs no engine call.
        renderer.onDrawFrame(gl10);

        // nativeInit gets the APK path, the files directory and 320 by 470, not the 300 by 200
        // that the surface is resized to later.
        assertEquals(asList("nativeInit(" + activity.getAppInfo().sourceDir + ", " + activity.getFilesDir().getAbsolutePath() + ", 320, 470)",
                "nativeResize(300, 200)", "resizeCalculations(300, 200)", "nativeRender()"), logOf("doodlefit"));
        // The clear mask is the color and depth buffer bits ORed together.
        assertEquals(asList("glClearColor[0.0, 0.0, 0.0, 1.0]", "glClear[" + (GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT) + "]"), gl);
    }

    @Test
    public void musicPlaysLoopsScalesVolumeAndFollowsTheRinger() throws Exception {
        DoodleFitActivity activity = launch().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);

        AudioWrapper.SetMusicVolume(1.0f);
        // A path of the form package:raw/name resolves to the raw resource R.raw.music.
        AudioWrapper.PlayMusic("com.norlania.DoodleFit:raw/music");
        // Read by reflection from MediaPlayerManager's m_musicPlayer so its shadow can be
        // inspected.
        MediaPlayer player = (MediaPlayer) field(MediaPlayerManager.getInstance(), "m_musicPlayer");
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(R.raw.music, shadow.getSourceResId());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // A music volume of 1.0 shows on the player as 0.4, so the wrapper scales the setting
        // before applying it.
        assertEquals(0.4f, shadow.getLeftVolume(), 1e-6);
        AudioWrapper.StopMusic();
        assertFalse(player.isPlaying());

        // a silent ringer stops the music and blocks play; the normal ringer resumes the last track
        AudioWrapper.PlayMusic("com.norlania.DoodleFit:raw/music");
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        broadcast(activity, AudioManager.RINGER_MODE_CHANGED_ACTION);
        assertFalse(player.isPlaying());
        AudioWrapper.PlayMusic("com.norlania.DoodleFit:raw/music");
        assertFalse(player.isPlaying());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        broadcast(activity, AudioManager.RINGER_MODE_CHANGED_ACTION);
        // The same player object plays again, so the last track resumes without another PlayMusic
        // call.
        assertTrue(player.isPlaying());
    }

    @Test
    public void soundsLoadAndPlayAtTheSetVolumeOnlyWhenTheRingerIsNormal() throws Exception {
        DoodleFitActivity activity = launch().get();
        int drop = AudioWrapper.LoadSound("com.norlania.DoodleFit:raw/drop");
        // LoadSound returns the raw resource id itself, and that id is the handle for the later
        // calls.
        assertEquals(R.raw.drop, drop);

        AudioWrapper.SetSoundVolume(drop, 0.7f);
        // Played once at the 0.7 volume set just before.
        AudioWrapper.PlaySound(drop);
        // eraser is played without LoadSound and is not recorded as played.
        AudioWrapper.PlaySound(R.raw.eraser);
        // Vibrate is not the normal mode, so the PlaySound after this change is dropped.
        activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        broadcast(activity, AudioManager.RINGER_MODE_CHANGED_ACTION);
        AudioWrapper.PlaySound(drop);

        ShadowSoundPool pool = shadowOf((SoundPool) field(SoundPoolManager.getInstance(), "mSoundPool"));
        // Only one playback of drop: the one before the ringer change.
        assertEquals(1, pool.getResourcePlaybacks(drop).size());
        // Unlike music, the 0.7 reaches the pool unscaled.
        assertEquals(0.7f, pool.getResourcePlaybacks(drop).get(0).leftVolume, 1e-6);
        assertFalse(pool.wasResourcePlayed(R.raw.eraser));
    }

    @Test
    public void helperCallsAnswerFromTheManifestAndTheDevice() {
        DoodleFitActivity activity = launch().get();
        // Version name, version code and package name come from the manifest that Robolectric
        // loads.
        assertEquals("1.0", DoodleFitActivity.getVersionName());
        assertEquals("1", DoodleFitActivity.getVersionCode());
        assertEquals(Build.MODEL, DoodleFitActivity.getDeviceModel());
        assertEquals("com.norlania.DoodleFit", DoodleFitActivity.getAppPackageName());

        DoodleFitActivity.OpenURL("http://www.example.com/doodle");
        // Robolectric records the started activity instead of launching it, so the intent can be
        // read back.
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse("http://www.example.com/doodle"), browse.getData());
        DoodleFitActivity.Close();
        // Close finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
