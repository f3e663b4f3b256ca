/*
 * Listens for screen-off, screen-on, unlock, ringer-mode and delayed-keyguard broadcasts and
 * passes each one to the activity singleton or the audio singleton. The screen handlers move the
 * activity's screen cycle to MIDDLE and then END. onResume reads that cycle, together with the
 * keyguard flag set here, to decide whether to restart rendering. The activity registers this
 * receiver with the filter from getFilter().
 */
package com.norlania.DoodleFit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

class ActionReceiver extends BroadcastReceiver {

    /**
     * Built once in the constructor and passed to registerReceiver, so only these five actions
     * reach onReceive.
     */
    private IntentFilter iFilter;
    /**
     * The keyguard action is matched by its plain string name, since no public constant is used
     * for it.
     */
    private final String DELAYED_KEYGUARD_ACTION =
            "com.android.internal.policy.impl.PhoneWindowManager.DELAYED_KEYGUARD";

    public ActionReceiver()
    {
        iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_USER_PRESENT);
        iFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);

        iFilter.addAction(DELAYED_KEYGUARD_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action is compared with each registered action in turn, and at most one branch runs
        // per broadcast.
        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
            // screen turned off - sleep mode
            DoodleFitActivity.instance().setScreenOn(false);
            // MIDDLE marks that the screen went off after onPause had set START.
            DoodleFitActivity.instance().setScreenOnOffCycle(DoodleFitActivity.SCREEN_CYCLE_MIDDLE);

            Log.v(DoodleFitActivity.LOG_TAG, "--- onReceive: ACTION_SCREEN_OFF --- hasActivityFocus: " + DoodleFitActivity.instance().hasFocus());
        }
        else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
        {
            // screen turned on - front mode
            if(!DoodleFitActivity.instance().isPaused() && DoodleFitActivity.instance().hasFocus())
                DoodleFitActivity.instance().resumeDoodleFit();

            // Rendering restarts here only if the activity is not paused and still has window
            // focus. The screen flag and the END step are recorded either way.
            DoodleFitActivity.instance().setScreenOn(true);
            // END lets onResume restart rendering after the screen comes back, unless a delayed
            // keyguard was flagged meanwhile.
            DoodleFitActivity.instance().setScreenOnOffCycle(DoodleFitActivity.SCREEN_CYCLE_END);

            Log.v(DoodleFitActivity.LOG_TAG, "--- onReceive: ACTION_SCREEN_ON --- hasActivityFocus: " + DoodleFitActivity.instance().hasFocus());
        }
        else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {
            Log.v(DoodleFitActivity.LOG_TAG, "--- onReceive: ACTION_USER_PRESENT --- hasActivityFocus: " + DoodleFitActivity.instance().hasFocus());

            // Unlock resumes rendering whenever the activity is not paused, without the focus
            // check used on screen-on.
            if(!DoodleFitActivity.instance().isPaused())
                DoodleFitActivity.instance().resumeDoodleFit();

            // reset delayed keyguard flag
            DoodleFitActivity.instance().setKeyguardDelayed(false);
        }
        else if(intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION))
        {
            Log.v(DoodleFitActivity.LOG_TAG, "--- onReceive: RINGER_MODE_CHANGED --- hasActivityFocus: " + DoodleFitActivity.instance().hasFocus());

            // AudioWrapper compares the ringer mode it stored with the current one, then stops the
            // music or restores it.
            AudioWrapper.instance().updateRingerMode();
        }
        else if(intent.getAction().equals(DELAYED_KEYGUARD_ACTION))
        {
            // The flag is set only while the screen is off. onResume then skips resuming at END,
            // and the next unlock clears the flag.
            if(!DoodleFitActivity.instance().isScreenOn())
                DoodleFitActivity.instance().setKeyguardDelayed(true);

            Log.v(DoodleFitActivity.LOG_TAG, "--- onReceive: DELAYED_KEYGUARD --- hasActivityFocus: " + DoodleFitActivity.instance().hasFocus());
        }
    }

    public IntentFilter getFilter() { return iFilter; }
}
