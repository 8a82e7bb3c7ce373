package com.galnovik.multiple.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.galnovik.multiple.cx32.R;
import com.h264.drone.app.Applications;
import com.h264.drone.app.Services;
import com.h264.drone.app.Wifi;
import com.synodex.drone.main.PlayAty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void playButtonsOpenTheFlightScreens() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		PlayAty.playType = 1;
		home.findViewById(R.id.iv_home_play_lw63).performClick();
		assertEquals(PlayAty.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, PlayAty.playType);
		assertFalse(home.isFinishing());

		home.findViewById(R.id.iv_home_play_lw93).performClick();
		assertEquals(LW93MainActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void leavingTheAppFromHomeClosesTheCameraSession() {
		Application app = RuntimeEnvironment.getApplication();
		Services services = Robolectric.buildService(Services.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, Services.class), services.onBind(null));
		Applications.mWifi = new Wifi(app);
		PlayAty.setLogin();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.onBackPressed();
		assertTrue(home.isFinishing());
		assertFalse(PlayAty.getConStatus());
	}
}
