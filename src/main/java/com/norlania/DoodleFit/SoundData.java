/*
 * Holds a sound id, its duration and a start time that begins at zero.
 */
package com.norlania.DoodleFit;

class SoundData
{
	public int sndID;
	public int duration;
	public int timeStarted;
	
	public SoundData(int i_sndID, int i_duration)
	{
		sndID = i_sndID;
		duration = i_duration;
		timeStarted = 0;
	}
}
