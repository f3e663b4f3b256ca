/*
 * Plays short sound effects through one SoundPool owned by a lazily created singleton. loadSound
 * asks the pool to load a raw resource and maps the resource id to a SoundData holding the id the
 * pool returns. playSound looks that entry up and plays it once at the shared volume, and ignores
 * ids that were never loaded. Music calls do nothing here.
 */
package com.norlania.DoodleFit;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPoolManager
{
	//	singleton pattern
	private static SoundPoolManager _instance;

	private static final int       LOOP_NO              = 0;
	private static final int       LOOP_FOREVER         =-1;
	private static final int       PRIORITY_MUSIC       = 0;
	private static final int       PRIORITY_SOUND       = 1;
	private static final int       DURATION_CUT_OFF     = 300;
	/**
	 * Caps the pool at two streams at once, so a third play contends by priority with those
	 * already sounding.
	 */
	private static final int       MAX_STREAMS          = 2;
	private static final float     SOUND_SPEED          = 1.0F;

	private float                  m_volume             = 0.5F;
	private AudioManager           mAudioManager;
	private SoundPool              mSoundPool;
	private HashMap<Integer, SoundData> mSoundPoolMap;
	
	//	music
	private int m_musicSndID;


	public static synchronized SoundPoolManager getInstance() {
		if (_instance == null) {
			_instance = new SoundPoolManager();
		}

		return _instance;
	}

    private SoundPoolManager()
	{
		super();

		// Create a new SoundPool, specifying that it plays only STREAM_MUSIC streams
		mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, SoundData>();
	}





    public void init() {}






	public void playMusic(int sndID)
	{

	}

	public void stopMusic()
	{

	}


    public void setMusicVolume(float v_fVol) {

    }


    public void setSoundVolume(int v_resID, float volume)
	{
		// The resource id is ignored, because a single volume applies to every later play.
		setVolume(volume);
	}


	public void loadSound(int i_sound)
	{
		load(i_sound, PRIORITY_SOUND);
	}


	public void playSound(int i_sound) 
	{
		if (mSoundPoolMap.containsKey(i_sound)) 
		{
			// get the corresponding HashMap entry for the sound passed in
			SoundData entry = mSoundPoolMap.get(i_sound);
		
			// The map key is the raw resource id, but the pool plays by the id its load call
			// returned.
			play(entry.sndID, PRIORITY_SOUND, LOOP_NO);
		}
	}




    private boolean isPlaying(int i_sndId) {
        return false;
    }




	private void load(int s, int priority) {
		// the sound is loaded from a given R.raw id, which is also the HashMap key
		load(s, priority, 0);
	}
	
	private void load(int s, int priority, int duration) 
	{
		// Load the sound
		mSoundPoolMap.put(s, new SoundData(
                mSoundPool.load(DoodleFitActivity.instance(), s, priority), duration
        ));
	}
	
	private void play(int sndID, int priority, int loopValue) 
	{
		// The same level goes to the left and right channels, at normal speed.
		mSoundPool.play(sndID, m_volume, m_volume, priority, loopValue, SOUND_SPEED);
	}
	
	private void setVolume(float volumeLevel) 
	{
		m_volume = volumeLevel;
	}
}
