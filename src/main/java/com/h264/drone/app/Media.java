package com.h264.drone.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.ToneGenerator;

/**
 * Button sounds from the system's own sounds, since the app has no sound files.
 */
public class Media {
	private MediaActionSound shutter;
	private ToneGenerator tone;

	public Media(Context context) {
		shutter = new MediaActionSound();
		shutter.load(MediaActionSound.SHUTTER_CLICK);
		tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
	}

	// Capture.
	public void playShutter() {
		shutter.play(MediaActionSound.SHUTTER_CLICK);
	}

	// A trim is back at its centre: a double beep.
	public void playBtnAO() {
		tone.startTone(ToneGenerator.TONE_PROP_ACK, 150);
	}

	// A trim step: a short beep.
	public void playBtnTurn() {
		tone.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
	}
}
