/*
 * Reads and writes the music stream through one AudioManager taken at construction; nothing is
 * cached, so each read shows the system's current level.
 */
package com.h264.drone.adapter;

import android.content.Context;
import android.media.AudioManager;

/**
 * The music stream's volume, which the players' volume bars show and set.
 */
public class Volume {
	private AudioManager mAudioManager;

	public Volume(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public int getMaxVol() {
		return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public int getCurVol() {
		return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setCurVol(int vol) {
		// Flags 0: the system shows no volume panel for this change.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}
}
