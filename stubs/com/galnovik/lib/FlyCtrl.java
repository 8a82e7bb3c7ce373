package com.galnovik.lib;

import com.h264.drone.app.Applications;

/**
 * Stand-in for the flight control part of the second drone's link library (FlyCtrl), which can't
 * be had here. Its thread builds the 8-byte control frame every 50 ms from the channels, the trims
 * and the fly-up/fly-down bits, and hands it to the link (GalnovikLib).
 */
public class FlyCtrl {
	/** Channels 1 to 4; index 0 is unused. */
	public static int[] rudderdata = new int[5];
	/**
	 * The outgoing frame: 0xcc, aileron, elevator, throttle, turn, flags (bit 0 fly up, bit 1 fly
	 * down), XOR of bytes 1 to 5, 0x33.
	 */
	public static byte[] serialdata = new byte[8];
	public static int trim_left_landscape = 0;
	public static int trim_right_landscape = 0;
	public static int trim_right_portrait = 0;

	private Thread mSendData = null;
	private volatile boolean isStopSend = false;

	/** Puts the frame and the channels at rest: 128 each, throttle 0, no flags. */
	public FlyCtrl() {
		serialdata[0] = (byte) 0xcc;
		serialdata[1] = (byte) 0x00;
		serialdata[2] = (byte) 0x00;
		serialdata[3] = (byte) 0x00;
		serialdata[4] = (byte) 0x00;
		serialdata[5] = (byte) 0x00;
		serialdata[6] = checkSum();
		serialdata[7] = (byte) 0x33;
		rudderdata[1] = 128;
		rudderdata[2] = 128;
		rudderdata[3] = 0;
		rudderdata[4] = 128;
	}

	private static byte checkSum() {
		return (byte) ((serialdata[1] ^ serialdata[2] ^ serialdata[3] ^ serialdata[4] ^ serialdata[5]) & 0xFF);
	}

	/**
	 * Bytes 1 to 4 from the channels plus trims, each held to 1..255, then the checksum. The turn
	 * trim counts double; the right trims scale with the speed level (1x, 1.5x, 2x).
	 */
	private static void updateSendData() {
		int turn = rudderdata[4] + trim_left_landscape * 2;
		if (turn < 0) {
			turn = 1;
		} else if (turn >= 255) {
			turn = 255;
		}

		int ail = 0;
		int ele = 0;
		switch (Applications.speed_level) {
			case 1:
				ail = rudderdata[1] + trim_right_landscape * 1;
				ele = rudderdata[2] + trim_right_portrait * 1;
				break;
			case 2:
				ail = rudderdata[1] + trim_right_landscape * 3 / 2;
				ele = rudderdata[2] + trim_right_portrait * 3 / 2;
				break;
			case 3:
				ail = rudderdata[1] + trim_right_landscape * 2;
				ele = rudderdata[2] + trim_right_portrait * 2;
				break;
			default:
				break;
		}
		if (ail < 0) {
			ail = 1;
		} else if (ail >= 255) {
			ail = 255;
		}
		if (ele < 0) {
			ele = 1;
		} else if (ele >= 255) {
			ele = 255;
		}

		serialdata[1] = (byte) ail;
		serialdata[2] = (byte) ele;
		serialdata[3] = (byte) rudderdata[3];
		serialdata[4] = (byte) turn;
		serialdata[6] = checkSum();
	}

	public void startSendDataThread() {
		if ((mSendData == null) || (!mSendData.isAlive())) {
			isStopSend = false;
			mSendData = new Thread() {
				@Override
				public void run() {
					while (!isStopSend) {
						updateSendData();
						GalnovikLib.sendData(serialdata);
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			};
			mSendData.start();
		}
	}

	public void stopSendDataThread() {
		isStopSend = true;
		if (mSendData != null) {
			mSendData.interrupt();
		}
	}
}
