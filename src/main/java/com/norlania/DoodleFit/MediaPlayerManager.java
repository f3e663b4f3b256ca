/*
 * Keeps one looping background track in a single MediaPlayer owned by a lazily created singleton.
 * playMusic reuses the loaded player when the same resource id is asked for again, and releases
 * and reloads it when the id changes. stopMusic only pauses, so a later playMusic with the same id
 * resumes that player. releaseMusic frees it, so the next playMusic must load again.
 */
package com.norlania.DoodleFit;

import android.media.MediaPlayer;

public class MediaPlayerManager 
{
	//	singleton pattern
	private static MediaPlayerManager s_instance;

	private MediaPlayer m_musicPlayer;
	private float m_musicVolume = 0.5f;
	private int m_musicResID = -1;


	public static synchronized MediaPlayerManager getInstance() 
	{
		if (s_instance == null) 
		{
			s_instance = new MediaPlayerManager();
		}

		return s_instance;
	}

    public void init() {
        m_musicPlayer = null;
    }




    public void loadSound(int i_sound) {

    }





    public void playMusic(int i_sound)
    {
        // Does nothing only when the same track is already playing; a different id, a released
        // player or a paused one falls through.
        if (m_musicResID != i_sound || m_musicPlayer == null || m_musicPlayer.isPlaying() == false)
        {
            // Releasing nulls the player, so the next check loads the new resource instead of
            // restarting the old one.
            if (m_musicResID != i_sound)
                releaseMusic();

            if (m_musicPlayer == null)
                loadMusic(i_sound);

            m_musicPlayer.setLooping(true);
            m_musicPlayer.start();
            // The stored volume is reapplied after each start, so a volume set while no player
            // existed still takes effect.
            m_musicPlayer.setVolume(m_musicVolume, m_musicVolume);
        }
    }


    private void loadMusic(int i_sound) {
        m_musicPlayer = MediaPlayer.create(DoodleFitActivity.instance(), i_sound);
        m_musicResID = i_sound;
    }


    public void stopMusic()
    {
        if (m_musicPlayer != null && m_musicPlayer.isPlaying()) {
            m_musicPlayer.pause();
        }
    }



    public void releaseMusic() {
        if (m_musicPlayer != null) {
            m_musicPlayer.release();
            m_musicPlayer = null;
        }
    }




    public void playSound(int i_sound)
    {

    }


    public void setSoundVolume(int sndID, float volume) {

    }

    public void setMusicVolume(float volume) {
        m_musicVolume = volume;

        if (m_musicPlayer != null)
            m_musicPlayer.setVolume(m_musicVolume, m_musicVolume);
    }
}
