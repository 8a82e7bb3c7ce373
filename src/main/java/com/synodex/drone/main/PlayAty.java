/*
 * Hosts either the live flight UI or playback of a card recording, chosen by the static playType
 * that onCreate reads once, so only one of mPlayInter and mRemoteInter is non-null for the
 * activity's life. It makes itself the listener of the app-wide Wifi poller, creating that poller
 * only when none exists, and starts an SDLMain thread. Each Wifi callback goes to whichever helper
 * exists, and status text for the live screen is posted to the main thread through mHandler. The
 * static methods pass their arguments unchanged to CameraSdk and return its result.
 */
package com.synodex.drone.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.h264.drone.adapter.RemoteItem;
import com.h264.drone.app.Applications;
import com.h264.drone.app.Wifi;
import com.h264.drone.interfaces.ConnectState;
import com.h264.drone.interfaces.PlayInter;
import com.h264.drone.interfaces.RemoteInter;
import com.h264.drone.interfaces.SDInfo;
import com.h264.drone.sdk.CameraSdk;
import com.galnovik.multiple.cx32.R;

/**
 * The camera drone's screen: live flight with PlayInter (playType 0) or playback of a recording
 * on the camera's card with RemoteInter (playType 1). Wifi reports the camera's events here, and
 * the static calls below are the camera's SDK.
 */
public class PlayAty extends Activity implements ConnectState {
	/**
	 * Read only in onCreate, so it must be set before this activity starts; HomeActivity sets 0
	 * before launching it.
	 */
	public static int playType = 0;

	private PlayInter mPlayInter = null;
	private RemoteInter mRemoteInter = null;
	/**
	 * Kept so that a second SDLMain is not started while one still runs.
	 */
	private Thread mSDLThread = null;
	/**
	 * Created while onCreate runs on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (playType == 0) {
			setContentView(R.layout.playaty);
			mPlayInter = new PlayInter(this);
		} else {
			setContentView(R.layout.remoteplayer);
			mRemoteInter = new RemoteInter(this);
		}
		// One poller for the whole app; it reports to the screen that is up.
		if (Applications.mWifi == null) {
			// Built with the application context, not this activity, since the poller stays in a
			// static field after this screen is gone.
			Applications.mWifi = new Wifi(getApplicationContext());
		}
		Applications.mWifi.setOnConnectState(this);
		runSDLMain();
	}

	/**
	 * synchronized because onCreate calls it on the main thread and OnDeviceConnect on Wifi's
	 * thread; without it both could see no live thread and start two SDLMain runs.
	 */
	private synchronized void runSDLMain() {
		// A thread that has ended is replaced, so a later OnDeviceConnect starts the loop again;
		// one still running is left alone.
		if (mSDLThread == null || !mSDLThread.isAlive()) {
			mSDLThread = new Thread(new SDLMain());
			mSDLThread.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set true here and false in onPause, so it is true only while this screen is in front.
		Wifi.hasFocus = true;
		if (mPlayInter != null) {
			// Only the live screen has a handler and a send thread: they restart on every resume
			// and stop in onStop, so each return to the front pairs with one stop.
			mPlayInter.HandlerResume();
			mPlayInter.sendDataThread();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Wifi.hasFocus = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPlayInter != null) {
			mPlayInter.HandlerStop();
			mPlayInter.stopSendData();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the playback screen has teardown here; the live screen's work was already stopped
		// in onStop.
		if (mRemoteInter != null) {
			mRemoteInter.onHandleDestroy();
		}
	}

	// The window has changed the volume by the time the key comes up.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mRemoteInter != null && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			mRemoteInter.setVolume();
		}
		return super.onKeyUp(keyCode, event);
	}

	// Wifi calls these from its own thread.
	private void showStatus(final String status) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Every caller checks that mPlayInter is non-null first, so the posted runnable
				// uses it without a check.
				mPlayInter.showStatus(status);
			}
		});
	}

	@Override
	public void OnDevOffLine() {
		if (mPlayInter != null) {
			showStatus(getString(R.string.discon_net_work));
		} else {
			// With no live helper, playType was non-zero and the playback helper exists.
			mRemoteInter.onDisconnect();
		}
	}

	// Wifi repeats this while logged in until the video runs. A preview started before the login
	// shows nothing, so it is started again.
	@Override
	public void OnDeviceConnect() {
		runSDLMain();
	}

	@Override
	public void OnAlarmEnvent(String deviceid) {
		// Alarms are handled just like system events.
		OnSystemEnvent(deviceid);
	}

	@Override
	public void OnSDPushOut() {
		if (mPlayInter != null) {
			mPlayInter.onSDPushOut();
		} else {
			mRemoteInter.onHandNoCard(getString(R.string.sd_no_found));
		}
	}

	@Override
	public void OnSystemEnvent(String deviceid) {
		if (mPlayInter != null) {
			mPlayInter.onSystemEnvent(deviceid);
		} else {
			mRemoteInter.handSysMessage(deviceid);
		}
	}

	@Override
	public void OnRemoteChange(boolean isRemotePlay) {
		// The playback screen ignores this event.
		if (mPlayInter != null) {
			mPlayInter.OnRemoteChange(isRemotePlay);
		}
	}

	@Override
	public void OnFormatState(int state) {
		if (mPlayInter != null) {
			// 100 or more means done; a state of 42 shows the progress text followed by 42%. The
			// playback screen shows nothing.
			if (state >= 100) {
				showStatus(getString(R.string.sd_format_success));
			} else {
				showStatus(getString(R.string.sd_format_process) + state + "%");
			}
		}
	}

	// The camera's SDK.
	public static void setDevInit(int w, int h) {
		CameraSdk.setDevInit(w, h);
	}

	public static void setLogin() {
		CameraSdk.setLogin();
	}

	public static void setLogout() {
		CameraSdk.setLogout();
	}

	public static boolean getConStatus() {
		return CameraSdk.getConStatus();
	}

	public static boolean getVideoStatus() {
		return CameraSdk.getVideoStatus();
	}

	public static int getStatus() {
		return CameraSdk.getStatus();
	}

	public static void startPreview(int type) {
		CameraSdk.startPreview(type);
	}

	public static boolean getSDCardInfo(SDInfo info) {
		return CameraSdk.getSDCardInfo(info);
	}

	public static void startSDCardFormat(int disk) {
		CameraSdk.startSDCardFormat(disk);
	}

	public static boolean getSDCardFormatState(SDInfo info) {
		return CameraSdk.getSDCardFormatState(info);
	}

	public static void startRemoteRecord() {
		CameraSdk.startRemoteRecord();
	}

	public static void stopRemoteRecord() {
		CameraSdk.stopRemoteRecord();
	}

	public static boolean getRemoteRecordState() {
		return CameraSdk.getRemoteRecordState();
	}

	public static boolean shot(String path, boolean isLocal) {
		return CameraSdk.shot(path, isLocal);
	}

	public static void startCaptureVideo(String path) {
		CameraSdk.startCaptureVideo(path);
	}

	public static void stopCaptureVideo() {
		CameraSdk.stopCaptureVideo();
	}

	public static void startSerial(int baud) {
		CameraSdk.startSerial(baud);
	}

	public static void stopSerial() {
		CameraSdk.stopSerial();
	}

	public static boolean getSerialState() {
		return CameraSdk.getSerialState();
	}

	public static void sendData(byte[] data) {
		CameraSdk.sendData(data);
	}

	public static void searchInit() {
		CameraSdk.searchInit();
	}

	public static void searchCleanup() {
		CameraSdk.searchCleanup();
	}

	public static int searchRecord() {
		return CameraSdk.searchRecord();
	}

	public static int searchNextRecord(RemoteItem item) {
		return CameraSdk.searchNextRecord(item);
	}

	public static void closeSearchRecord() {
		CameraSdk.closeSearchRecord();
	}

	public static String timeConvert(long ms) {
		return CameraSdk.timeConvert(ms);
	}

	public static void setRemoteTime(long start, long stop) {
		CameraSdk.setRemoteTime(start, stop);
	}

	public static void jumpPlayBack(long us) {
		CameraSdk.jumpPlayBack(us);
	}

	public static boolean pausePBPlay() {
		return CameraSdk.pausePBPlay();
	}

	public static boolean continuePBPlay() {
		return CameraSdk.continuePBPlay();
	}

	public static long getCurrentPts() {
		return CameraSdk.getCurrentPts();
	}

	public static boolean getRemotePlayStatus() {
		return CameraSdk.getRemotePlayStatus();
	}
}
