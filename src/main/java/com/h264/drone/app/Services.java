/*
 * Keeps a shared static flag equal to the phone's Wi-Fi state. init reads it once, then registers
 * a connectivity receiver that rereads it on every broadcast. A client gets the instance through
 * LocalBinder and must call init itself, since nothing else here starts the receiver.
 */
package com.h264.drone.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by Wifi. Keeps Applications.isMobleConnect true while the phone is on Wi-Fi, which lets
 * Wifi's thread log in to the camera.
 */
public class Services extends Service {
	private final IBinder mBinder = new LocalBinder();
	private ConnectivityManager mConnectivityManager = null;

	public class LocalBinder extends Binder {
		public Services getService() {
			return Services.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void init() {
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		checkWifi();
		registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void checkWifi() {
		NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo, as on a device without Wi-Fi, counts as not connected.
		Applications.isMobleConnect = info != null && info.isConnected();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkWifi();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only init registers the receiver, and it sets the manager first, so a non-null manager
		// means there is a receiver to unregister.
		if (mConnectivityManager != null) {
			unregisterReceiver(mReceiver);
		}
	}
}
