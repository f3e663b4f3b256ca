/*
 * Takes a snapshot of the device ringer mode when constructed and compares it with the live mode
 * read from the system AudioManager; updateMode refreshes the snapshot.
 */
package com.norlania.DoodleFit;

import android.content.Context;
import android.media.AudioManager;

class RingerWrapper 
{
    public static AudioManager s_audioManager;
    /**
     * Static, so all instances share one snapshot and each construction overwrites it.
     */
    private static int        ringerMode;

    public RingerWrapper()
    {
        s_audioManager = (AudioManager) DoodleFitActivity.instance().getSystemService(Context.AUDIO_SERVICE);
        ringerMode = s_audioManager.getRingerMode();
    }

    public boolean isModeNormal()
    {
        return (ringerMode == AudioManager.RINGER_MODE_NORMAL);
    }

    public boolean hasModeChanged() {
        return !(ringerMode == s_audioManager.getRingerMode());
    }

    public boolean isCurrentModeNormal() {
        int currMode = s_audioManager.getRingerMode();
        return (currMode == AudioManager.RINGER_MODE_NORMAL);
    }

    public void updateMode()
    {
        ringerMode = s_audioManager.getRingerMode();
    }
}
