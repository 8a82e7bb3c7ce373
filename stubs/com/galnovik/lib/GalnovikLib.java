package com.galnovik.lib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.h264.drone.app.Path;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the second drone's link library (GalnovikLib), which can't be had here. It keeps
 * the link's state: while the link is open it makes plain video frames for MySurfaceView, its
 * command thread acts on the capture and record requests the activity raises, and it keeps the
 * last control frame FlyCtrl sent. Results go back through the handler: 56 capture (the path,
 * or null on failure), 54 recording started or no card, 55 recording stopped, 53 recording could
 * not start.
 */
public class GalnovikLib {
	public static boolean isNeedTakePhoto = false;
	public static boolean isNeedTakeRecord = false;
	public static int HD_flag = 0;
	public static int Hardware_flag = 0;
	/** The drone's card: greater than 0 while a card is in. */
	public static int sdcardStatus = 1;
	/** The last control frame the link was given. */
	public static volatile byte[] lastFrame = null;

	/** The frame being shown, null until the first one is taken and after the link closes. */
	private static volatile Bitmap frame = null;
	/** The link that is open, if any. */
	private static volatile GalnovikLib openLink = null;
	private static int frameCount = 0;
	private Handler handler = null;
	private Thread mCMDThread = null;
	private volatile boolean isStop = false;
	private boolean isRecording = false;

	public GalnovikLib(Handler h) {
		handler = h;
	}

	public static int getSdcardStatus() {
		return sdcardStatus;
	}

	/**
	 * The next video frame, or null while the link is closed. Each is a plain frame whose grey
	 * level steps from frame to frame, 1280x720 in HD and 640x360 otherwise.
	 */
	public static Bitmap getFrame() {
		if (openLink == null) {
			return null;
		}
		int w = (HD_flag == 1) ? 1280 : 640;
		int h = (HD_flag == 1) ? 720 : 360;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int level = 64 + (frameCount++ % 64);
		bmp.eraseColor(Color.rgb(level, level, level));
		frame = bmp;
		return bmp;
	}

	static void sendData(byte[] data) {
		lastFrame = data.clone();
	}

	/**
	 * Opens the link. Every 50 ms the thread serves the requests that were raised, clearing each
	 * flag before acting on it.
	 */
	public void startCMDThread() {
		if ((mCMDThread == null) || (!mCMDThread.isAlive())) {
			isStop = false;
			openLink = this;
			mCMDThread = new Thread() {
				@Override
				public void run() {
					while (!isStop) {
						if (isNeedTakePhoto) {
							isNeedTakePhoto = false;
							takePhoto();
						}
						if (isNeedTakeRecord) {
							isNeedTakeRecord = false;
							takeRecord();
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			};
			mCMDThread.start();
		}
	}

	/** Closes the link: the command thread ends and no more frames come. */
	public void stopThread() {
		isStop = true;
		if (openLink == this) {
			openLink = null;
			frame = null;
		}
		if (mCMDThread != null) {
			mCMDThread.interrupt();
		}
	}

	/** Writes the frame being shown as a JPEG in the photo folder. */
	private void takePhoto() {
		String path = null;
		Bitmap bmp = frame;
		if (bmp != null) {
			// Path keeps its context unused; the folders come from external storage.
			String name = new Path(null).getPhotoPath();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(name);
				if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					path = name;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						path = null;
					}
				}
			}
		}
		handler.obtainMessage(56, path).sendToTarget();
	}

	/**
	 * Toggles recording on the drone's card. With no card the answer is 54 all the same, and the
	 * activity reads the card state. Before the first frame has been shown there is no video to
	 * record, and recording cannot start (53).
	 */
	private void takeRecord() {
		if (isRecording) {
			isRecording = false;
			handler.sendEmptyMessage(55);
		} else if (getSdcardStatus() <= 0) {
			handler.sendEmptyMessage(54);
		} else if (frame == null) {
			handler.sendEmptyMessage(53);
		} else {
			isRecording = true;
			handler.sendEmptyMessage(54);
		}
	}
}
