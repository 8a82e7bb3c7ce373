/*
 * Robolectric tests of the launcher's two buttons and of ending the camera session with the back
 * key. The session test binds Services to a live instance and fakes a connected Wi-Fi network so
 * that PlayAty's poller can log in. openLW63 steps the main looper until the SDK reports video.
 */
package com.galnovik.multiple.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galnovik.multiple.cx32.R;
import com.h264.drone.app.Services;
import com.synodex.drone.main.PlayAty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void playButtonsOpenTheFlightScreens() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Set to 1 first, so the check below proves the click put it back to 0.
		PlayAty.playType = 1;
		home.findViewById(R.id.iv_home_play_lw63).performClick();
		assertEquals(PlayAty.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, PlayAty.playType);
		// The LW63 button leaves home open; the LW93 button finishes it.
		assertFalse(home.isFinishing());

		home.findViewById(R.id.iv_home_play_lw93).performClick();
		assertEquals(LW93MainActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	// Opens the LW63 screen from home and waits until it logs in and the preview runs.
	private static ActivityController<PlayAty> openLW63(HomeActivity home) throws Exception {
		home.findViewById(R.id.iv_home_play_lw63).performClick();
		ActivityController<PlayAty> c = Robolectric.buildActivity(PlayAty.class,
				shadowOf(home).getNextStartedActivity()).setup();
		// Up to 500 rounds of 20 ms, about ten seconds; idle runs whatever was posted to the main
		// looper meanwhile.
		for (int i = 0; i < 500 && !PlayAty.getVideoStatus(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(PlayAty.getConStatus() && PlayAty.getVideoStatus());
		return c;
	}

	@Test
	public void leavingTheAppFromHomeEndsTheCameraSession() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Services services = Robolectric.buildService(Services.class).create().get();
		// bindService for this component then hands back the binder of the service built above.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, Services.class), services.onBind(null));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The flight screen is torn down first, so home is the screen that gets the back key.
		openLW63(home).pause().stop().destroy();
		home.onBackPressed();
		assertTrue(home.isFinishing());
		assertFalse(PlayAty.getConStatus());
		// Ending the session must also drop the binding to Services.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// The poller, which logs in again once a second while on Wi-Fi, has ended.
		Thread.sleep(3000);
		assertFalse(PlayAty.getConStatus());

		// Opened again in the same process, the screen connects anew.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Connecting a second time shows that after mWifi was cleared, PlayAty built a new poller
		// that logs in again.
		openLW63(home).pause().stop().destroy();
		home.onBackPressed();
	}
}
