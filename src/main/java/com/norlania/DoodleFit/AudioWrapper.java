/*
 * Static front for music and sound effects that turns resource names into IDs and plays nothing
 * unless the ringer is in normal mode. init() must run before the static methods, because they
 * reach the ringer through s_instance. The last requested music path is kept, so that
 * updateRingerMode can stop the music when the ringer leaves normal mode and restart that track
 * when it returns.
 */
package com.norlania.DoodleFit;

class AudioWrapper {

    /**
     * Lazily created, but init() also assigns it, so the instance the activity initialises is the
     * one the static methods use.
     */
    private static AudioWrapper s_instance = null;
    private RingerWrapper ringer;
    /**
     * An empty string means there is no track to restore.
     */
    private static String lastMusicPath = "";
    /**
     * Music volume is scaled down, so SetMusicVolume(1.0f) passes 0.4f to the player.
     */
    private static final float musicVolumeCoef = 0.4f;

    public static synchronized AudioWrapper instance() {
        if (s_instance == null)
            s_instance = new AudioWrapper();
        return s_instance;
    }

    public void init() {
        s_instance = this;

        MediaPlayerManager.getInstance().init();
        SoundPoolManager.getInstance().init();

        ringer = new RingerWrapper();
    }

    // Media player
    public static void PlayMusic(String path) {
        try {
            // The path is saved before the ringer check, so a track requested while silenced can
            // still be played once the ringer returns to normal.
            lastMusicPath = path;

            // getIdentifier gets a null type and a null package, so the path must be a fully
            // qualified resource name. Any exception here is swallowed.
            if(s_instance.ringer.isModeNormal()) // resume
                MediaPlayerManager.getInstance().playMusic(DoodleFitActivity.instance().getResources().getIdentifier(path, null, null));
        } catch (Exception ex) {
        }
    }

    public static void StopMusic() {
        StopMusic(true);
    }

    /**
     * Passing false keeps lastMusicPath, which lets the ringer handler resume the same track
     * later.
     */
    public static void StopMusic(boolean resetPath) {
        MediaPlayerManager.getInstance().stopMusic();

        if (resetPath)
            lastMusicPath = "";
    }

    public static void SetMusicVolume(float volume) {
        MediaPlayerManager.getInstance().setMusicVolume(volume * musicVolumeCoef);
    }

    // Sound pool
    public static int LoadSound(String path) {
        // The resource ID doubles as the sound handle for PlaySound and SetSoundVolume.
        // getIdentifier returns 0 when the name is not found.
        int resID = DoodleFitActivity.instance().getResources().getIdentifier(path, null, null);
        SoundPoolManager.getInstance().loadSound(resID);
        return resID;
    }

    public static void PlaySound(int id) {
        // Sounds are dropped without notice unless the ringer is in normal mode.
        if(s_instance.ringer.isModeNormal()) // sanity check
            SoundPoolManager.getInstance().playSound(id);
    }

    public static void SetSoundVolume(int id, float volume) {
        SoundPoolManager.getInstance().setSoundVolume(id, volume);
    }

    public void updateRingerMode() {
        // Each branch calls ringer.updateMode, so the next change is measured from the mode in
        // effect now.
        if(ringer.hasModeChanged())
        {
            if(!ringer.isCurrentModeNormal())
            {
                StopMusic(false);
                ringer.updateMode();
            }
            else
            {
                if(lastMusicPath != "")
                {
                    ringer.updateMode();
                    PlayMusic(lastMusicPath);
                }
                else
                {
                    // nothing to do
                    ringer.updateMode();
                }
            }
        }
    }

}
