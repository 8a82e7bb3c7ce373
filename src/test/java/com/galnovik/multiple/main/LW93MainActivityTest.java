/*
 * Drives the flight screen under Robolectric the way a user reaches it, from the home screen's
 * play button, and checks what its controls do: the control frame it sends, the trim balls and
 * saved trims, photo and record capture, tilt steering, hiding the controls, speed levels, the up
 * and down bits, and the back and playback routes. Every test opens the screen through start(),
 * which keeps each controller so tearDown can stop it. The screen writes static state in
 * Applications, GalnovikLib and FlyCtrl, so setUp resets that state before each test. Sent frames
 * are read from GalnovikLib.lastFrame and compared with frame(), and waitFor polls because frames
 * come from threads the screen runs.
 */
package com.galnovik.multiple.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galnovik.lib.FlyCtrl;
import com.galnovik.lib.GalnovikLib;
import com.galnovik.multiple.cx32.R;
import com.h264.drone.app.Applications;
import com.h264.drone.interfaces.Rudder;
import com.synodex.drone.main.RemoteList;
import com.synodex.drone.main.VideoList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LW93MainActivityTest {
	/**
	 * Controllers of the flight screens built by start(), in start order; tearDown walks them all,
	 * and backButtonAndKeyReturnToHome removes index 0 after stopping it itself so it is not
	 * stopped twice.
	 */
	private final List<ActivityController<LW93MainActivity>> started = new ArrayList<>();

	@Before
	public void setUp() {
		// These statics live on between tests in one JVM, so each is set to what the tests expect:
		// left-hand mode, trims saved on change, card status 1 (the record test sets 0 to get the
		// no-card toast), no pending photo or record, and all three trims at 0.
		Applications.isRightHandMode = false;
		Applications.isParamsAutoSave = true;
		GalnovikLib.sdcardStatus = 1;
		GalnovikLib.isNeedTakePhoto = false;
		GalnovikLib.isNeedTakeRecord = false;
		// Cleared so that waitForFrame cannot match a frame left over from an earlier test.
		GalnovikLib.lastFrame = null;
		FlyCtrl.trim_left_landscape = FlyCtrl.trim_right_landscape = FlyCtrl.trim_right_portrait = 0;
	}

	// onStop ends the link, send and video threads, so none carries into the next test.
	@After
	public void tearDown() {
		for (ActivityController<LW93MainActivity> c : started) {
			// The lifecycle must go through pause before stop, and stop before destroy.
			c.pause().stop().destroy();
		}
	}

	// As the app does it: HomeActivity's button starts the flight screen.
	private LW93MainActivity start() {
		// Clicking the real button means the flight screen gets exactly the intent the home screen
		// builds, which is read back from the application's record of started activities.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.iv_home_play_lw93).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<LW93MainActivity> c = Robolectric.buildActivity(LW93MainActivity.class, intent).setup();
		started.add(c);
		// Runs the main-looper work that setup queued, such as posted runnables and handler
		// messages, before the test looks at the screen.
		idle();
		return c.get();
	}

	/**
	 * Runs every main-looper task that is due now; under Robolectric's paused looper, posted work
	 * runs only when a test does this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls cond for up to 10 s, idling the main looper before each check and sleeping 20 ms
	 * between checks, so both looper work and background threads can advance; after the deadline
	 * it checks once more and fails with "timed out" if cond is still false.
	 */
	private static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (cond.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", cond.call());
	}

	private static void waitForFrame(byte[] expected) throws Exception {
		// Byte-for-byte match; a null lastFrame never matches a built frame.
		waitFor(() -> Arrays.equals(expected, GalnovikLib.lastFrame));
	}

	/**
	 * Expected frame: a header byte, aileron, elevator, throttle, turn, flags, the XOR of those
	 * five, then a trailer byte. Each int is cast to a byte, so 255 becomes -1 as the sent array
	 * holds it. Example: frame(128, 128, 0, 128, 0) has checksum 128 ^ 128 ^ 0 ^ 128 ^ 0 = 128.
	 */
	private static byte[] frame(int ail, int ele, int thr, int turn, int flags) {
		return new byte[] { (byte) 0xcc, (byte) ail, (byte) ele, (byte) thr, (byte) turn, (byte) flags,
				(byte) (ail ^ ele ^ thr ^ turn ^ flags), 0x33 };
	}

	/**
	 * All three events share one timestamp. Without the UP the finger counts as still down, which
	 * keeps a self-centring stick off centre.
	 */
	private static void drag(View v, int x0, int y0, int x1, int y1, boolean release) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
		if (release) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
		}
	}

	/**
	 * Returns the resource id the ImageView's drawable was created from, so tests can check which
	 * icon a button shows.
	 */
	private static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Trim flag n is stored in a preferences file named trim_offset<n> under a key of the same
	 * name, with 0 when nothing is saved; the tests use 1 for left landscape, 2 for right
	 * landscape and 3 for right portrait.
	 */
	private static int savedTrim(int flag) {
		String name = "trim_offset" + flag;
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).getInt(name, 0);
	}

	/**
	 * The trim balls are placed by their FrameLayout margins, so the margin is the ball's
	 * position.
	 */
	private static FrameLayout.LayoutParams ball(Activity a, int id) {
		return (FrameLayout.LayoutParams) a.findViewById(id).getLayoutParams();
	}

	@Test
	public void sticksAndTrimsReachTheSentFrame() throws Exception {
		LW93MainActivity a = start();
		// At rest: centred sticks at 128, throttle 0 and no flags.
		waitForFrame(frame(128, 128, 0, 128, 0));
		View rudder = a.findViewById(R.id.rudder_lw93main);
		// Left stick (throttle) pushed full up and let go keeps its height; right stick held full right.
		drag(rudder, Rudder.p_left_default.x, Rudder.p_left_default.y, Rudder.p_left_default.x, 0, true);
		// x 959 is the right edge of the 960 px test width; with no UP the finger stays, holding
		// the stick full right.
		drag(rudder, Rudder.p_right_default.x, Rudder.p_right_default.y, 959, Rudder.p_right_default.y, false);
		// Left landscape goes to +1 (turn), right landscape to -1 (aileron) and right portrait to
		// +1 (elevator); with full right giving 168 at level 1, the expected frame is 167, 129,
		// 255, 130.
		click(a, R.id.iv_lw93main_left_landscape_add);
		click(a, R.id.iv_lw93main_right_landscape_sub);
		click(a, R.id.iv_lw93main_right_portrait_add);
		// Turn trim counts double at every level; at level 1 the right trims count once.
		waitForFrame(frame(168 - 1, 128 + 1, 255, 128 + 2, 0));
	}

	@Test
	public void trimButtonsMoveTheirBallsAndSaveTheTrim() throws Exception {
		// A trim saved before start is loaded by the screen: trim_left_landscape becomes 3 and its
		// ball starts three steps right of the 122 margin it has at trim 0. commit() writes before
		// start() reads.
		RuntimeEnvironment.getApplication().getSharedPreferences("trim_offset1", 0).edit().putInt("trim_offset1", 3).commit();
		LW93MainActivity a = start();
		// One trim step is the track height over 50 px; every expected margin below is 122 plus
		// trim times step.
		int step = a.findViewById(R.id.iv_lw93main_right_portrait_trimbg).getHeight() / 50;
		assertTrue(step >= 1);
		assertEquals(122 + 3 * step, ball(a, R.id.iv_lw93main_left_landscape_trimball).leftMargin);
		assertEquals(3, FlyCtrl.trim_left_landscape);

		// 3 - 1 = 2, saved at once because auto-save is on; two adds then take it to 4.
		click(a, R.id.iv_lw93main_left_landscape_sub);
		assertEquals(122 + 2 * step, ball(a, R.id.iv_lw93main_left_landscape_trimball).leftMargin);
		assertEquals(2, FlyCtrl.trim_left_landscape);
		assertEquals(2, savedTrim(1));
		click(a, R.id.iv_lw93main_left_landscape_add);
		click(a, R.id.iv_lw93main_left_landscape_add);
		assertEquals(4, savedTrim(1));

		click(a, R.id.iv_lw93main_right_landscape_add);
		assertEquals(122 + step, ball(a, R.id.iv_lw93main_right_landscape_trimball).leftMargin);
		assertEquals(1, FlyCtrl.trim_right_landscape);
		click(a, R.id.iv_lw93main_right_landscape_sub);
		click(a, R.id.iv_lw93main_right_landscape_sub);
		// 0 + 1 - 2 = -1, and the ball margin follows as 122 - step.
		assertEquals(-1, FlyCtrl.trim_right_landscape);
		assertEquals(-1, savedTrim(2));

		// The portrait add raises the ball (smaller top margin) and the trim.
		click(a, R.id.iv_lw93main_right_portrait_add);
		// Portrait balls move on top margin and the other way: margin is 122 - trim × step, so
		// trim -1 gives 122 + step.
		assertEquals(122 - step, ball(a, R.id.iv_lw93main_right_portrait_trimball).topMargin);
		assertEquals(1, FlyCtrl.trim_right_portrait);
		assertEquals(1, savedTrim(3));
		click(a, R.id.iv_lw93main_right_portrait_sub);
		click(a, R.id.iv_lw93main_right_portrait_sub);
		assertEquals(122 + step, ball(a, R.id.iv_lw93main_right_portrait_trimball).topMargin);
		assertEquals(-1, savedTrim(3));

		// The ball stops one step past the lower bound.
		for (int i = 0; i < 300; i++) {
			click(a, R.id.iv_lw93main_left_landscape_sub);
		}
		int m = ball(a, R.id.iv_lw93main_left_landscape_trimball).leftMargin;
		assertTrue(m <= 16 && m > 16 - step);

		// Without auto-save the trim changes but is not stored.
		Applications.isParamsAutoSave = false;
		click(a, R.id.iv_lw93main_right_landscape_add);
		// The in-memory trim goes from -1 to 0 while the file keeps the -1 saved earlier.
		assertEquals(0, FlyCtrl.trim_right_landscape);
		assertEquals(-1, savedTrim(2));
	}

	@Test
	public void captureSavesTheShownFrameAsJpegAndToastsItsPath() throws Exception {
		LW93MainActivity a = start();
		// The video view reports the first frame: progress and background go away.
		waitFor(() -> a.findViewById(R.id.iv_lw93main_background).getVisibility() == View.GONE);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.layout_progressbar).getVisibility());

		// Capture finishes later: the toast text is the trimmed success string, one space, then
		// the saved file's path, which the test cuts off by the prefix length.
		click(a, R.id.iv_lw93main_top_sdcard_capture);
		String prefix = a.getString(R.string.str_lw93main_capture_success).trim() + " ";
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix));
		// The photo request flag is back to false once the capture has run.
		assertFalse(GalnovikLib.isNeedTakePhoto);
		File file = new File(ShadowToast.getTextOfLatestToast().substring(prefix.length()));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "FyDrone/photo"), file.getParentFile());
		FileInputStream in = new FileInputStream(file);
		int b0 = in.read(), b1 = in.read();
		in.close();
		// The first two bytes FF D8 are the JPEG start-of-image marker.
		assertEquals(0xff, b0);
		assertEquals(0xd8, b1);
		// The gallery is told about the new file.
		boolean scanned = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// True if any broadcast is a media-scanner scan whose data URI is the saved file.
			scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData());
		}
		assertTrue(scanned);
	}

	@Test
	public void cardRecordStartsStopsAndReportsNoCard() throws Exception {
		LW93MainActivity a = start();
		waitFor(() -> a.findViewById(R.id.iv_lw93main_background).getVisibility() == View.GONE);

		click(a, R.id.iv_lw93main_top_sdcard_record);
		// The icon changes once recording starts, which happens off the click, hence the wait.
		waitFor(() -> image(a, R.id.iv_lw93main_top_sdcard_record) == R.drawable.main_sdcard_record_recording);
		assertFalse(GalnovikLib.isNeedTakeRecord);

		// A second click stops recording: the cancel toast shows and the icon goes back to normal.
		click(a, R.id.iv_lw93main_top_sdcard_record);
		waitFor(() -> a.getString(R.string.str_lw93main_cancel_recordplan).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.main_sdcard_record_normal, image(a, R.id.iv_lw93main_top_sdcard_record));

		// With card status 0 the click only toasts that no card was found, and the icon stays
		// normal.
		GalnovikLib.sdcardStatus = 0;
		click(a, R.id.iv_lw93main_top_sdcard_record);
		waitFor(() -> a.getString(R.string.str_lw93main_record_not_findcard).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.main_sdcard_record_normal, image(a, R.id.iv_lw93main_top_sdcard_record));
	}

	@Test
	public void tiltSteersWhileOnAndStopsWhenOff() throws Exception {
		LW93MainActivity a = start();
		// The shadow lets the test push accelerometer events straight to the screen's listeners
		// and read which listeners remain.
		ShadowSensorManager sm = shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE));
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

		click(a, R.id.iv_lw93main_top_gravity);
		assertTrue(Applications.isSensorOn);
		assertEquals(R.drawable.gravityen, image(a, R.id.iv_lw93main_top_gravity));
		// A full tilt (held to 60) gives 128 +/- 40 at speed level 1.
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
				.setValues(new float[] { -9.8f, -9.8f, 0 }).build());
		// Read right after the event with no wait, so the screen has already written the channels;
		// only the size of the offset is checked, not its sign, and the frame is then matched
		// against whatever values were read.
		int ail = FlyCtrl.rudderdata[1], ele = FlyCtrl.rudderdata[2];
		assertTrue(Math.abs(ail - 128) == 40 && Math.abs(ele - 128) == 40);
		waitForFrame(frame(ail, ele, 0, 128, 0));
		// In left-hand mode the right knob follows the tilt, held to its circle.
		double d = Math.hypot(Rudder.p_right.x - Rudder.p_right_default.x, Rudder.p_right.y - Rudder.p_right_default.y);
		// The knob must sit within 2 px of the 115 px circle around its rest point.
		assertEquals(115, d, 2);

		click(a, R.id.iv_lw93main_top_gravity);
		assertFalse(Applications.isSensorOn);
		assertEquals(R.drawable.gravitydis, image(a, R.id.iv_lw93main_top_gravity));
		assertEquals(Rudder.p_right_default, Rudder.p_right);
		// Turning tilt off unregisters the screen's sensor listener.
		assertTrue(sm.getListeners().isEmpty());
		// Aileron and elevator go back to rest with the knob.
		waitForFrame(frame(128, 128, 0, 128, 0));
	}

	@Test
	public void hidingAndShowingControlsRecentresThrottle() throws Exception {
		LW93MainActivity a = start();
		View rudder = a.findViewById(R.id.rudder_lw93main);
		drag(rudder, Rudder.p_left_default.x, Rudder.p_left_default.y, Rudder.p_left_default.x, 0, true);
		// Full up and released, throttle stays at 255.
		assertEquals(255, FlyCtrl.rudderdata[3]);

		click(a, R.id.iv_lw93main_top_visibility);
		assertTrue(Applications.isAllCtrlHide);
		assertEquals(R.drawable.off_icon, image(a, R.id.iv_lw93main_top_visibility));
		for (int id : new int[] { R.id.layout_lw93main_all_ctrl, R.id.iv_lw93main_fly_up, R.id.iv_lw93main_fly_down, R.id.rudder_lw93main }) {
			assertEquals(View.INVISIBLE, a.findViewById(id).getVisibility());
		}

		click(a, R.id.iv_lw93main_top_visibility);
		assertFalse(Applications.isAllCtrlHide);
		assertEquals(R.drawable.on_icon, image(a, R.id.iv_lw93main_top_visibility));
		for (int id : new int[] { R.id.layout_lw93main_all_ctrl, R.id.iv_lw93main_fly_up, R.id.iv_lw93main_fly_down, R.id.rudder_lw93main }) {
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		}
		// Showing the controls again puts throttle back to 128 and the left knob to its rest
		// point, hence throttle 128 in the frame below.
		assertEquals(128, FlyCtrl.rudderdata[3]);
		assertEquals(Rudder.p_left_default, Rudder.p_left);
		waitForFrame(frame(128, 128, 128, 128, 0));
	}

	@Test
	public void speedLevelCyclesAndScalesSticksAndTrims() throws Exception {
		LW93MainActivity a = start();
		View rudder = a.findViewById(R.id.rudder_lw93main);
		// Right landscape trim becomes 2 before the level changes.
		click(a, R.id.iv_lw93main_right_landscape_add);
		click(a, R.id.iv_lw93main_right_landscape_add);

		click(a, R.id.iv_lw93main_top_speed_level);
		assertEquals(2, Applications.speed_level);
		assertEquals(R.drawable.liu, image(a, R.id.iv_lw93main_top_speed_level));
		// Level 2: full right stick is 128 + 60, and trim 2 counts 3.
		drag(rudder, Rudder.p_right_default.x, Rudder.p_right_default.y, 959, Rudder.p_right_default.y, false);
		assertEquals(188, FlyCtrl.rudderdata[1]);
		// 188 from the stick plus 3 from the trim gives 191.
		waitForFrame(frame(191, 128, 0, 128, 0));

		click(a, R.id.iv_lw93main_top_speed_level);
		assertEquals(3, Applications.speed_level);
		assertEquals(R.drawable.bai, image(a, R.id.iv_lw93main_top_speed_level));
		drag(rudder, Rudder.p_right_default.x, Rudder.p_right_default.y, 959, Rudder.p_right_default.y, false);
		// At level 3 the full-right stick with the trim gives 255 in the frame.
		waitForFrame(frame(255, 128, 0, 128, 0));

		// Level 3 wraps back to 1.
		click(a, R.id.iv_lw93main_top_speed_level);
		assertEquals(1, Applications.speed_level);
		assertEquals(R.drawable.san, image(a, R.id.iv_lw93main_top_speed_level));
	}

	@Test
	public void flyUpAndDownToggleTheirBits() throws Exception {
		LW93MainActivity a = start();
		// Up flips bit 0 and down flips bit 1, each on its own: 0 → 1 → 3 → 2 → 0.
		click(a, R.id.iv_lw93main_fly_up);
		waitForFrame(frame(128, 128, 0, 128, 1));
		click(a, R.id.iv_lw93main_fly_down);
		waitForFrame(frame(128, 128, 0, 128, 3));
		click(a, R.id.iv_lw93main_fly_up);
		waitForFrame(frame(128, 128, 0, 128, 2));
		click(a, R.id.iv_lw93main_fly_down);
		waitForFrame(frame(128, 128, 0, 128, 0));
	}

	@Test
	public void backButtonAndKeyReturnToHome() throws Exception {
		LW93MainActivity a = start();
		waitFor(() -> a.findViewById(R.id.iv_lw93main_background).getVisibility() == View.GONE);
		// The back button finishes the screen and starts HomeActivity.
		click(a, R.id.iv_lw93main_top_back);
		assertTrue(a.isFinishing());
		assertEquals(HomeActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Leaving closes the link: no more frames. Once stopped, the show timer ticks no more.
		assertNull(GalnovikLib.getFrame());
		// Taken out of started so tearDown does not stop it again.
		started.remove(0).pause().stop();
		idle();
		// Real time passes so any re-posted tick would have had time to be queued; after stop no
		// message with what 2 may be waiting.
		Thread.sleep(1100);
		assertFalse(a.handler.hasMessages(2));

		LW93MainActivity b = start();
		// This KeyEvent has repeat count 1, a held back key: onKeyDown returns false and the
		// screen stays. The next event has repeat 0, a fresh press, which returns true, finishes
		// and starts HomeActivity.
		assertFalse(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)));
		assertFalse(b.isFinishing());
		assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(b.isFinishing());
		assertEquals(HomeActivity.class.getName(),
				shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playbackOpensVideoSelectAndEachChoice() throws Exception {
		LW93MainActivity a = start();
		// Playback finishes the flight screen and starts VideoSelectActivity.
		click(a, R.id.iv_lw93main_top_playback);
		assertTrue(a.isFinishing());
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoSelectActivity.class.getName(), intent.getComponent().getClassName());

		// Built from the intent playback made: local opens VideoList, tfcard opens RemoteList, and
		// back finishes and returns to the flight screen.
		VideoSelectActivity s = Robolectric.buildActivity(VideoSelectActivity.class, intent).setup().get();
		click(s, R.id.iv_videoselect_local);
		assertEquals(VideoList.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		click(s, R.id.iv_videoselect_tfcard);
		assertEquals(RemoteList.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		click(s, R.id.iv_videoselect_back);
		assertTrue(s.isFinishing());
		assertEquals(LW93MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// The back key does what the back button does.
		VideoSelectActivity k = Robolectric.buildActivity(VideoSelectActivity.class, intent).setup().get();
		k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(k.isFinishing());
		assertEquals(LW93MainActivity.class.getName(), shadowOf(k).getNextStartedActivity().getComponent().getClassName());
	}
}
