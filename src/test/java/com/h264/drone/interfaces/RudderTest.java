/*
 * Checks the Rudder touch view on the flight screen: where its two knobs rest, how touches turn
 * into channel values in FlyCtrl.rudderdata in left- and right-hand mode, how speed levels scale
 * the direction channels, and how tilt maps accelerometer axes for the display rotation; it also
 * checks the video player's volume bar. start() opens the flight screen as the home screen does
 * and fills the channel array with -1, so any value a test reads was written after start. touch()
 * builds multi-pointer MotionEvents so that one test can drive both sticks at once.
 */
package com.h264.drone.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;

import com.galnovik.lib.FlyCtrl;
import com.galnovik.multiple.cx32.R;
import com.galnovik.multiple.main.HomeActivity;
import com.galnovik.multiple.main.LW93MainActivity;
import com.h264.drone.app.Applications;
import com.synodex.drone.main.VideoPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class RudderTest {
	// The knob's circle at the 960 px test width.
	private static final int R_KNOB = 115;
	private LW93MainActivity act;
	private Rudder rudder;
	/**
	 * The same array object as FlyCtrl.rudderdata, not a copy, so filling it fills the static
	 * channels too.
	 */
	private int[] ch;

	@Before
	public void reset() {
		// The mode flags are static, and one test switches to right-hand mode partway through.
		Applications.isRightHandMode = false;
		Applications.isSensorOn = false;
	}

	// The flight screen as the launcher starts it.
	private void start() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.iv_home_play_lw93).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		act = Robolectric.buildActivity(LW93MainActivity.class, next).setup().get();
		rudder = (Rudder) act.findViewById(R.id.rudder_lw93main);
		ch = FlyCtrl.rudderdata;
		// -1 marks a channel the screen has not written since start.
		Arrays.fill(ch, -1);
	}

	// Fingers are {pointer id, x, y}; index is the finger the action is about.
	private boolean touch(int action, int index, int[]... fingers) {
		int n = fingers.length;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = fingers[i][0];
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = fingers[i][1];
			pc[i].y = fingers[i][2];
		}
		// The action is ORed with the finger's index in the pointer-index bits, so POINTER_DOWN
		// and POINTER_UP say which finger went down or up; every event has time 0.
		MotionEvent e = MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		return rudder.dispatchTouchEvent(e);
	}

	private static int[] f(int id, int x, int y) {
		return new int[] { id, x, y };
	}

	/**
	 * Compares in window coordinates: the pad's centre must equal the rudder view's origin plus p,
	 * so the knob's rest point is the pad centre whatever the layout offsets.
	 */
	private void assertCentre(int padId, Point p) {
		View pad = act.findViewById(padId);
		int[] a = new int[2], b = new int[2];
		pad.getLocationInWindow(a);
		rudder.getLocationInWindow(b);
		assertEquals(new Point(a[0] + pad.getWidth() / 2, a[1] + pad.getHeight() / 2),
				new Point(b[0] + p.x, b[1] + p.y));
	}

	@Test
	public void sticksReachChannelsInBothHandModes() {
		start();
		Point l = new Point(Rudder.p_left_default), r = new Point(Rudder.p_right_default);
		assertCentre(R.id.iv_lw93main_left_rudder, l);
		assertCentre(R.id.iv_lw93main_right_rudder, r);
		// Between the pads the touch is left to the buttons.
		assertFalse(touch(MotionEvent.ACTION_DOWN, 0, f(0, 476, l.y)));
		// The throttle knob starts at the bottom of its circle: held there and let go, it sends 0.
		assertEquals(new Point(l.x, l.y + R_KNOB), Rudder.p_left);
		touch(MotionEvent.ACTION_DOWN, 0, f(0, l.x, l.y + R_KNOB));
		touch(MotionEvent.ACTION_UP, 0, f(0, l.x, l.y + R_KNOB));
		assertEquals(0, ch[3]);

		// Left hand: the left stick is throttle (3) and yaw (4), full range.
		int[] t = f(0, l.x + 40, l.y - 60);
		assertTrue(touch(MotionEvent.ACTION_DOWN, 0, f(0, l.x, l.y)));
		touch(MotionEvent.ACTION_MOVE, 0, t);
		assertEquals(172, ch[4]);
		assertEquals(194, ch[3]);
		// A second finger takes the right stick: aileron (1) and elevator (2) at level 1.
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, t, f(1, r.x, r.y));
		// The right knob pushed the full 115 px left gives 128 - 40 = 88: level 1 caps aileron at
		// ±40.
		touch(MotionEvent.ACTION_MOVE, 0, t, f(1, r.x - R_KNOB, r.y));
		assertEquals(88, ch[1]);
		assertEquals(128, ch[2]);
		assertEquals(194, ch[3]);
		assertEquals(new Point(l.x + 40, l.y - 60), Rudder.p_left);
		// Released, the right knob rests whole; the throttle keeps its height.
		touch(MotionEvent.ACTION_POINTER_UP, 1, t, f(1, r.x - R_KNOB, r.y));
		assertEquals(128, ch[1]);
		assertEquals(r, Rudder.p_right);
		// The last finger lifts: yaw recentres and the knob's x goes back to centre, but the knob
		// keeps its height and throttle stays 194.
		touch(MotionEvent.ACTION_UP, 0, t);
		assertEquals(128, ch[4]);
		assertEquals(194, ch[3]);
		assertEquals(new Point(l.x, l.y - 60), Rudder.p_left);

		// Right hand: the right stick is aileron (1) and throttle (3); the left one elevator and yaw.
		// The level scales aileron and elevator only, whichever stick they are on.
		Applications.isRightHandMode = true;
		// start() runs again so the new screen reads right-hand mode; the throttle knob now starts
		// at the bottom of the right circle.
		start();
		assertEquals(new Point(r.x, r.y + R_KNOB), Rudder.p_right);
		touch(MotionEvent.ACTION_DOWN, 0, f(0, r.x, r.y));
		touch(MotionEvent.ACTION_MOVE, 0, f(0, r.x + 40, r.y - 60));
		// 40 px scaled to level 1: 40 × 40 / 115 = 13, so 141; the throttle's 194 is unscaled.
		assertEquals(141, ch[1]);
		assertEquals(194, ch[3]);
		touch(MotionEvent.ACTION_UP, 0, f(0, r.x + 40, r.y - 60));
		assertEquals(128, ch[1]);
		assertEquals(194, ch[3]);
		touch(MotionEvent.ACTION_DOWN, 0, f(0, l.x, l.y));
		touch(MotionEvent.ACTION_MOVE, 0, f(0, l.x + 40, l.y + 60));
		// 60 px down gives 128 - 60 × 40 / 115 = 108 for elevator, while yaw keeps the full-range
		// 172.
		assertEquals(108, ch[2]);
		assertEquals(172, ch[4]);
		touch(MotionEvent.ACTION_UP, 0, f(0, l.x + 40, l.y + 60));
		assertEquals(128, ch[2]);
		assertEquals(128, ch[4]);
		assertEquals(l, Rudder.p_left);
	}

	@Test
	public void speedLevelScalesDirectionStickHeldToItsCircle() {
		start();
		Point r = new Point(Rudder.p_right_default);
		View speed = act.findViewById(R.id.iv_lw93main_top_speed_level);
		speed.performClick(); // level 2
		touch(MotionEvent.ACTION_DOWN, 0, f(0, r.x, r.y));
		// A (300, -400) pull is held to the 115 px circle along the same line: (3, -4)/5 × 115 =
		// (69, -92). At level 2 that gives 128 + 69 × 60 / 115 = 164 and 128 + 92 × 60 / 115 =
		// 176; up raises the elevator.
		touch(MotionEvent.ACTION_MOVE, 0, f(0, r.x + 300, r.y - 400));
		assertEquals(new Point(r.x + 69, r.y - 92), Rudder.p_right);
		assertEquals(128 + 69 * 60 / R_KNOB, ch[1]);
		assertEquals(128 + 92 * 60 / R_KNOB, ch[2]);
		touch(MotionEvent.ACTION_MOVE, 0, f(0, r.x + 400, r.y));
		assertEquals(188, ch[1]);
		speed.performClick(); // level 3
		touch(MotionEvent.ACTION_MOVE, 0, f(0, r.x + 400, r.y));
		// Level 3 spans the whole byte: 255 full right, 1 full left; level 1 gives 88 again.
		assertEquals(255, ch[1]);
		touch(MotionEvent.ACTION_MOVE, 0, f(0, r.x - 400, r.y));
		assertEquals(1, ch[1]);
		speed.performClick(); // level 1
		touch(MotionEvent.ACTION_MOVE, 0, f(0, r.x - 400, r.y));
		assertEquals(88, ch[1]);
		// The throttle ignores the level.
		Point l = Rudder.p_left_default;
		// A second finger on the left pad drags 400 px down, held to the circle bottom: throttle 0
		// at every level.
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, f(0, r.x - 400, r.y), f(1, l.x, l.y));
		touch(MotionEvent.ACTION_MOVE, 0, f(0, r.x - 400, r.y), f(1, l.x, l.y + 400));
		assertEquals(0, ch[3]);
	}

	@Test
	public void tiltReachesChannelsOneAndTwo() {
		start();
		act.findViewById(R.id.iv_lw93main_top_gravity).performClick();
		SensorManager sm = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		// Landscape: the device's y axis points left, its x axis up. Tilted right past the limit
		// and a little forward.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// y at 19.6 is past the limit, so aileron is 168 at level 1; the elevator's 24 of a 60
		// limit scales to 24 × 40 / 60 = 16, giving 144.
		float[] g = { -2f, 19.6f, 0f };
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(g).build());
		assertEquals(128 + 40, ch[1]);
		assertEquals(128 + 24 * 40 / 60, ch[2]);
		// Reversed landscape turns both axes round.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(g).build());
		// The same reading gives 88 and 112 once rotated the other way.
		assertEquals(128 - 40, ch[1]);
		assertEquals(128 - 24 * 40 / 60, ch[2]);
	}

	@Test
	public void playerVolumeBarMovesMusicStream() {
		// The player is opened with a one-file list and index 0, the extras it reads.
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.putStringArrayListExtra("m_filelist_videolist", new ArrayList<String>(Arrays.asList("/sdcard/a.mp4")))
				.putExtra("m_filelist_cur", 0);
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		AudioManager am = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = (SeekBar) player.findViewById(R.id.sb_voice_control_videoplayer);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		// Picks a volume unlike the current one, 4 if the stream is at 3 and 3 otherwise, so a
		// change must come from the bar.
		int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC) == 3 ? 4 : 3;
		bar.setProgress(vol);
		// The volume is applied by the listener's onStopTrackingTouch, which the test calls the
		// way the end of a drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(vol, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
