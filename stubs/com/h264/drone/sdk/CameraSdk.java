package com.h264.drone.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import com.h264.drone.adapter.RemoteItem;
import com.h264.drone.interfaces.SDInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the drone camera's native SDK, which can't be had here. It keeps the camera's
 * state in memory: the login, the preview, the card and the recordings on it, the serial link to
 * the drone and the playback of a recording. Shots and captures are written as a plain frame.
 */
public class CameraSdk {
	// Card state bits, as SDInfo describes them.
	private static final byte FOUND = 0x01, LOADED = 0x02, NORMAL = 0x04, FORMATING = 0x08;
	// Recording to the card writes 2 Mbit/s, 250 bytes a millisecond.
	private static final long BYTES_PER_MS = 250;
	// Frames the serial link keeps.
	private static final int SERIAL_KEEP = 100;
	// The camera's clock: set from the phone's once, then run on the monotonic clock.
	private static final long clockBase = System.currentTimeMillis() - SystemClock.elapsedRealtime();

	public static byte cardState = FOUND | LOADED | NORMAL;
	public static long cardTotalSize = 8L * 1024 * 1024 * 1024;
	public static long cardUsedSize = 0;
	public static final List<byte[]> serialFrames = Collections.synchronizedList(new ArrayList<byte[]>());

	private static int frameWidth = 640, frameHeight = 360;
	private static boolean login = false, offLine = false, video = false, serial = false;
	private static int formatProgress = 0;
	private static boolean recording = false;
	private static long recordStart = 0;
	private static final List<RemoteItem> records = new ArrayList<RemoteItem>();
	private static boolean searching = false;
	private static int searchNext = -1;
	private static FileOutputStream capture = null;
	// Playback: the position (ms) at pbSince, or where it was paused.
	private static long pbStart = 0, pbStop = 0, pbPos = 0, pbSince = 0;
	private static boolean pbPaused = false;

	public static synchronized void setDevInit(int w, int h) {
		frameWidth = w;
		frameHeight = h;
	}

	public static synchronized void setLogin() {
		login = true;
		offLine = false;
	}

	// A session that ends is reported once by getStatus as 2 (off line).
	public static synchronized void setLogout() {
		pbPos = position();
		offLine = login;
		login = false;
		video = false;
		serial = false;
		serialFrames.clear();
	}

	public static synchronized boolean getConStatus() {
		return login;
	}

	public static synchronized boolean getVideoStatus() {
		return video;
	}

	public static synchronized int getStatus() {
		if (offLine) {
			offLine = false;
			return 2;
		}
		return 0;
	}

	// 0 is the live picture, 1 the playback of the range set by setRemoteTime. Video comes only
	// to a preview started while logged in, and the playback runs only while it comes.
	public static synchronized void startPreview(int type) {
		if (login && !video) {
			video = true;
			pbSince = now();
		}
	}

	public static synchronized boolean getSDCardInfo(SDInfo info) {
		if (!login) {
			return false;
		}
		info.state = cardState;
		info.totalSize = cardTotalSize;
		info.usedSize = cardUsedSize;
		return true;
	}

	public static synchronized void startSDCardFormat(int disk) {
		if (login && (cardState & FOUND) > 0) {
			cardState |= FORMATING;
			formatProgress = 0;
		}
	}

	// Each call finds the format further on; at 100 the card is empty and normal.
	public static synchronized boolean getSDCardFormatState(SDInfo info) {
		if (!login) {
			return false;
		}
		if ((cardState & FORMATING) > 0) {
			formatProgress = Math.min(100, formatProgress + 10);
			if (formatProgress == 100) {
				cardState = FOUND | LOADED | NORMAL;
				cardUsedSize = 0;
				records.clear();
			}
		}
		info.formatProgress = formatProgress;
		return true;
	}

	public static synchronized void startRemoteRecord() {
		if (login && !recording && (cardState & NORMAL) > 0) {
			recording = true;
			recordStart = now();
		}
	}

	// The finished recording becomes a manual, unlocked record of channel 0.
	public static synchronized void stopRemoteRecord() {
		if (recording) {
			recording = false;
			RemoteItem item = new RemoteItem();
			item.mStartTime = recordStart;
			item.mStopTime = now();
			item.mDataSize = (item.mStopTime - item.mStartTime) * BYTES_PER_MS;
			item.mChanID = 0;
			item.mRecType = 1;
			item.mLockFlag = 0;
			records.add(item);
			cardUsedSize += item.mDataSize;
		}
	}

	public static synchronized boolean getRemoteRecordState() {
		return recording;
	}

	public static synchronized boolean shot(String path, boolean isLocal) {
		if (!video) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			frame().compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// The capture is a stream of JPEG frames; it starts with the frame shown now.
	public static synchronized void startCaptureVideo(String path) {
		if (!video || capture != null) {
			return;
		}
		try {
			capture = new FileOutputStream(path);
			frame().compress(Bitmap.CompressFormat.JPEG, 90, capture);
		} catch (IOException e) {
			capture = null;
		}
	}

	public static synchronized void stopCaptureVideo() {
		if (capture != null) {
			try {
				capture.close();
			} catch (IOException e) {
			}
			capture = null;
		}
	}

	private static long now() {
		return clockBase + SystemClock.elapsedRealtime();
	}

	private static Bitmap frame() {
		Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.DKGRAY);
		return bitmap;
	}

	public static synchronized void startSerial(int baud) {
		serial = login;
	}

	public static synchronized void stopSerial() {
		serial = false;
		serialFrames.clear();
	}

	public static synchronized boolean getSerialState() {
		return serial;
	}

	public static synchronized void sendData(byte[] data) {
		if (serial) {
			serialFrames.add(data.clone());
			if (serialFrames.size() > SERIAL_KEEP) {
				serialFrames.remove(0);
			}
		}
	}

	public static synchronized void searchInit() {
		searching = true;
	}

	public static synchronized void searchCleanup() {
		searching = false;
		searchNext = -1;
	}

	// Lists every record on the card; the handle is 0.
	public static synchronized int searchRecord() {
		if (!searching || !login || (cardState & FOUND) <= 0) {
			return -1;
		}
		searchNext = 0;
		return 0;
	}

	public static synchronized int searchNextRecord(RemoteItem item) {
		if (searchNext < 0 || searchNext >= records.size()) {
			return -1;
		}
		RemoteItem record = records.get(searchNext++);
		item.mStartTime = record.mStartTime;
		item.mStopTime = record.mStopTime;
		item.mDataSize = record.mDataSize;
		item.mChanID = record.mChanID;
		item.mRecType = record.mRecType;
		item.mLockFlag = record.mLockFlag;
		return 0;
	}

	public static synchronized void closeSearchRecord() {
		searchNext = -1;
	}

	public static String timeConvert(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	public static synchronized void setRemoteTime(long start, long stop) {
		pbStart = start;
		pbStop = stop;
		pbPos = start;
		pbSince = now();
		pbPaused = false;
	}

	// Microseconds; a position outside the range is not taken.
	public static synchronized void jumpPlayBack(long us) {
		if (us / 1000 < pbStart || us / 1000 > pbStop) {
			return;
		}
		pbPos = us / 1000;
		pbSince = now();
	}

	public static synchronized boolean pausePBPlay() {
		if (!video || pbPaused) {
			return false;
		}
		pbPos = position();
		pbPaused = true;
		return true;
	}

	public static synchronized boolean continuePBPlay() {
		if (!video || !pbPaused) {
			return false;
		}
		pbPaused = false;
		pbSince = now();
		return true;
	}

	public static synchronized long getCurrentPts() {
		return position();
	}

	public static synchronized boolean getRemotePlayStatus() {
		return position() >= pbStop;
	}

	// The position runs on while video comes and playback is not paused, up to the end.
	private static long position() {
		if (!video || pbPaused) {
			return pbPos;
		}
		return Math.min(pbStop, pbPos + now() - pbSince);
	}
}
