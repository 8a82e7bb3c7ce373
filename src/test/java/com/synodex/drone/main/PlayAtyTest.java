/*
 * Drives PlayAty end to end under Robolectric, starting it as the app does from HomeActivity, with
 * a bound Services binder and a Wifi poller thread working against the CameraSdk statics. Tests
 * change camera and card state through those statics and then wait, since the poller reacts on its
 * own thread in real time while screen timers run only as the main looper is idled; waitFor joins
 * the two by idling and sleeping in turn. Every screen built is kept in controllers so tearDown
 * can destroy it, and aty points at the screen that click and text read. setUp resets the session,
 * recording, card and network state and stops any poller left running.
 */
package com.synodex.drone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovik.multiple.cx32.R;
import com.galnovik.multiple.main.HomeActivity;
import com.h264.drone.app.Applications;
import com.h264.drone.app.Path;
import com.h264.drone.app.Services;
import com.h264.drone.app.Wifi;
import com.h264.drone.interfaces.PlayInter;
import com.h264.drone.interfaces.RemoteVideo;
import com.h264.drone.sdk.CameraSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayAtyTest {
	private Application app;
	/**
	 * Every activity a test builds, in build order; tearDown pauses, stops and destroys each so
	 * none outlives its test.
	 */
	private List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
	/**
	 * The screen that click, text and status act on; start and openRemoteList move it to each new
	 * screen.
	 */
	private Activity aty;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A created Services is returned for any bindService call naming it, so the screens get
		// its binder without a real service start.
		Services services = Robolectric.buildService(Services.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Services.class),
				services.onBind(null));
		// External storage is marked mounted before any screen needs the photo and video folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A poller left from an earlier test is stopped before the flags and the camera session
		// are reset.
		stopWifi();
		Applications.isMobleConnect = false;
		Wifi.b_need_format = false;
		CameraSdk.setLogout();
		CameraSdk.getStatus();
		CameraSdk.stopRemoteRecord();
		// 0x07 is the state these tests treat as a normal card; 1L << 30 is 1073741824 bytes of
		// space, with none used.
		CameraSdk.cardState = 0x07;
		CameraSdk.cardTotalSize = 1L << 30;
		CameraSdk.cardUsedSize = 0;
	}

	@After
	public void tearDown() throws Exception {
		// Controllers are torn down in the order they were built, then the poller is stopped, so
		// no timer or thread carries into the next test.
		for (ActivityController<? extends Activity> c : controllers) {
			c.pause().stop().destroy();
		}
		stopWifi();
	}

	// The poller's thread would go on into the next test.
	private static void stopWifi() throws Exception {
		// isStop is set before the interrupt so the thread, woken from any wait, finds it set;
		// join waits at most 5 s, and the static is cleared afterwards.
		if (Applications.mWifi != null) {
			Field stop = Wifi.class.getDeclaredField("isStop");
			Field thread = Wifi.class.getDeclaredField("mThread");
			stop.setAccessible(true);
			thread.setAccessible(true);
			stop.set(Applications.mWifi, true);
			Thread t = (Thread) thread.get(Applications.mWifi);
			t.interrupt();
			t.join(5000);
			Applications.mWifi = null;
		}
	}

	private void setWifi(boolean on) {
		// Replaces the Wi-Fi entry in the shadow ConnectivityManager: on gives CONNECTED with
		// connected true, off gives DISCONNECTED with false.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on));
	}

	private <T extends Activity> T startNext(Class<T> cls) {
		// getNextStartedActivity takes the intent off the queue, so each call matches one start;
		// the class check fails the test if another screen was launched.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() runs create through resume and shows the window; the idle afterwards runs what
		// those steps posted.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		idle();
		return c.get();
	}

	// As the app starts it: HomeActivity's button.
	private PlayAty start() {
		// Each call builds a fresh home screen and a fresh PlayAty, both kept for tearDown.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		controllers.add(home);
		home.get().findViewById(R.id.iv_home_play_lw63).performClick();
		PlayAty playAty = startNext(PlayAty.class);
		aty = playAty;
		return playAty;
	}

	private PlayAty startConnected() throws Exception {
		setWifi(true);
		PlayAty playAty = start();
		// Wi-Fi is on before the screen starts; the wait then lasts until PlayAty.getVideoStatus
		// returns true.
		waitFor("video", () -> PlayAty.getVideoStatus());
		return playAty;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// At most 750 rounds of an idle and a 20 ms real sleep, about 15 s: the sleep lets other
		// threads such as the poller act, the idle runs what they posted, and the condition, which
		// may have side effects, runs every round. It is checked once more so a timeout fails with
		// the label what.
		for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	private void click(int id) {
		aty.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		TextView tv = aty.findViewById(id);
		// A hidden view reads as empty, so a removed text is checked with one string compare;
		// visible text is trimmed.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString().trim() : "";
	}

	private String status() {
		return text(R.id.tv_device_status_playaty);
	}

	private void touch(View v, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void stickReachesSerialLinkAsFrame() throws Exception {
		startConnected();
		// A first frame on the serial link shows it is open before any control is changed.
		waitFor("serial link open", () -> !CameraSdk.serialFrames.isEmpty());
		// One click on the speed button gives level 2; then two steps on each landscape trim and
		// one on the right portrait trim.
		click(R.id.iv_lw63main_top_speed_level);
		click(R.id.iv_lw63main_left_landscape_add);
		click(R.id.iv_lw63main_left_landscape_add);
		click(R.id.iv_lw63main_right_landscape_add);
		click(R.id.iv_lw63main_right_landscape_add);
		click(R.id.iv_lw63main_right_portrait_add);
		// Tilt on, tilted, then off: aileron and elevator go back to rest.
		click(R.id.iv_lw63main_top_gravity);
		// The accelerometer event reaches the listener active while tilt is on, moving rudderdata
		// bytes 1 and 2 off 128; turning tilt off puts both back at 128.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
						.setValues(new float[] { -9.8f, -9.8f, 0 }).build());
		assertTrue(PlayInter.rudderdata[1] != 128 && PlayInter.rudderdata[2] != 128);
		click(R.id.iv_lw63main_top_gravity);
		assertEquals(128, PlayInter.rudderdata[1]);
		assertEquals(128, PlayInter.rudderdata[2]);
		// The right stick full right: 128 + 60 at speed level 2.
		View rudder = aty.findViewById(R.id.v_rudder_playaty);
		// The move is 115 px right of the touch-down on the same row, which the test takes as full
		// deflection.
		touch(rudder, MotionEvent.ACTION_DOWN, 700, 295);
		touch(rudder, MotionEvent.ACTION_MOVE, 815, 295);
		// Trim step 260 / 50 = 5 px. Aileron 188 + 2 * 3 / 2, elevator 128 + 1 * 3 / 2, throttle 0,
		// turn 128 + 2 * 2.
		int ail = 191, ele = 129, turn = 132;
		// The frame is 0xcc, aileron, elevator, throttle, turn, 0, the XOR of bytes 1 to 5, then
		// 0x33; zeros leave the XOR unchanged, so 0xBF ^ 0x81 ^ 0x84 = 0xBA. In integer steps 3 /
		// 2 is 1, hence 1 * 3 / 2 adds 1 and 2 * 3 / 2 adds 3.
		byte[] expected = { (byte) 0xcc, (byte) ail, (byte) ele, 0, (byte) turn, 0,
				(byte) (ail ^ ele ^ turn), 0x33 };
		// The frame list is filled from another thread, so it is read under its lock; only the
		// newest frame is compared because frames keep being sent.
		waitFor("frame", () -> {
			List<byte[]> frames = CameraSdk.serialFrames;
			synchronized (frames) {
				return !frames.isEmpty() && Arrays.equals(expected, frames.get(frames.size() - 1));
			}
		});
	}

	@Test
	public void captureWritesPhoto() throws Exception {
		startConnected();
		File dir = new Path(app).getPhotoDir();
		click(R.id.iv_lw63main_top_sdcard_capture);
		// The success toast signals the photo is written; the folder must then hold exactly one
		// non-empty .jpg.
		waitFor("photo saved", () -> "拍照成功!".equals(ShadowToast.getTextOfLatestToast()));
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".jpg") && files[0].length() > 0);
	}

	@Test
	public void localRecordStartsAndStopsWithTimer() throws Exception {
		startConnected();
		File dir = new Path(app).getVideoDir();
		click(R.id.iv_lw63main_top_local_record);
		// The timer counts the wall clock, once a second.
		waitFor("a second recorded", () -> {
			// Each check moves the looper's clock 100 ms so the timer's redraw can run, while the
			// text reaches 00:00:01 only after a real second.
			idleFor(100);
			return text(R.id.tv_rec_time_playaty).equals("00:00:01");
		});
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].length() > 0);
		click(R.id.iv_lw63main_top_local_record);
		// Stopping hides the timer, so text reads it as empty.
		assertEquals("", text(R.id.tv_rec_time_playaty));
		// A new capture goes to a new file, so the first was closed.
		idleFor(1000);
		click(R.id.iv_lw63main_top_local_record);
		assertEquals(2, dir.listFiles().length);
	}

	private void recordOnCard(long ms) {
		// The same button starts and stops a card recording; ms of looper time passes between,
		// which sets the record's length.
		click(R.id.iv_lw63main_top_sdcard_record);
		idleFor(ms);
		click(R.id.iv_lw63main_top_sdcard_record);
	}

	@Test
	public void cardRecordStartsAndStops() throws Exception {
		startConnected();
		click(R.id.iv_lw63main_top_sdcard_record);
		// Starting sets the remote-record state and the start status; the second click clears the
		// state and shows the stop status.
		assertTrue(PlayAty.getRemoteRecordState());
		assertEquals(app.getString(R.string.start_remote_record), status());
		click(R.id.iv_lw63main_top_sdcard_record);
		assertFalse(PlayAty.getRemoteRecordState());
		assertEquals(app.getString(R.string.stop_remote_record), status());
	}

	@Test
	public void cardNotNormalIsFormattedWithProgress() throws Exception {
		// 0x03 is not the normal state, so the record button formats the card instead of
		// recording.
		CameraSdk.cardState = 0x03;
		startConnected();
		click(R.id.iv_lw63main_top_sdcard_record);
		assertEquals(app.getString(R.string.sd_format_start), status());
		assertFalse(PlayAty.getRemoteRecordState());
		List<String> seen = new ArrayList<>();
		// Every round's status is kept, so progress texts that passed by can be checked after
		// success.
		waitFor("formatted", () -> {
			seen.add(status());
			return status().equals(app.getString(R.string.sd_format_success));
		});
		// At least one status must be the progress label, a space and a two-digit percent from 10%
		// to 99%; formatting then leaves the card at 0x07.
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches(
				app.getString(R.string.sd_format_process).trim() + " [1-9][0-9]%")));
		assertEquals(0x07, CameraSdk.cardState);
	}

	@Test
	public void noCard() throws Exception {
		CameraSdk.cardState = 0;
		startConnected();
		// Wifi finds the card gone by itself.
		waitFor("pushed out", () -> status().equals(app.getString(R.string.sd_no_found)));
		// With no card the button keeps the not-found status; state 0x01 gives the load-failed
		// status instead, and neither starts a recording.
		click(R.id.iv_lw63main_top_sdcard_record);
		assertEquals(app.getString(R.string.sd_no_found), status());
		CameraSdk.cardState = 0x01;
		click(R.id.iv_lw63main_top_sdcard_record);
		assertEquals(app.getString(R.string.sd_load_failed), status());
		assertFalse(PlayAty.getRemoteRecordState());
	}

	@Test
	public void tapWhileNotConnected() throws Exception {
		start();
		File videos = new Path(app).getVideoDir();
		// Not connected, capture and local record only toast the connect prompt; reset clears the
		// first toast so the second assert sees a new one.
		click(R.id.iv_lw63main_top_sdcard_capture);
		assertEquals("请连接设备!", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		click(R.id.iv_lw63main_top_local_record);
		assertEquals("请连接设备!", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.tv_rec_time_playaty));
		// The card button changes nothing either: no remote record, no local file, no connection.
		click(R.id.iv_lw63main_top_sdcard_record);
		assertFalse(PlayAty.getRemoteRecordState());
		assertEquals(0, videos.listFiles().length);
		assertFalse(PlayAty.getConStatus());
		// Once the phone is on Wi-Fi, Services lets Wifi log in.
		setWifi(true);
		// The broadcast tells the app the network changed; the login that follows happens off the
		// main thread, so it is waited for.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("logged in", () -> PlayAty.getConStatus());
	}

	@Test
	public void trimsSavedOnlyWithAutoSave() throws Exception {
		start();
		click(R.id.iv_lw63main_left_landscape_add);
		// One click stores the left landscape trim, 1, under trim_offset1 in its own preferences
		// file.
		assertEquals(1, app.getSharedPreferences("trim_offset1", 0).getInt("trim_offset1", 0));
		Applications.isParamsAutoSave = false;
		// With auto-save off, neither this click nor the right one is written: trim_offset1 stays
		// 1 and trim_offset2 is never created.
		click(R.id.iv_lw63main_left_landscape_add);
		click(R.id.iv_lw63main_right_landscape_add);
		assertEquals(1, app.getSharedPreferences("trim_offset1", 0).getInt("trim_offset1", 0));
		assertFalse(app.getSharedPreferences("trim_offset2", 0).contains("trim_offset2"));
		// A new screen puts the ball where the saved trim says: 122 + 1 * 5.
		start();
		View ball = aty.findViewById(R.id.iv_lw63main_left_landscape_trimball);
		// The margin comes from the saved 1, not the 2 the earlier screen reached.
		assertEquals(127, ((RelativeLayout.LayoutParams) ball.getLayoutParams()).leftMargin);
	}

	@Test
	public void cameraEventReachesScreenThroughWifi() throws Exception {
		startConnected();
		// The camera starts recording by itself, then drops the session.
		CameraSdk.startRemoteRecord();
		waitFor("remote change", () -> status().equals(app.getString(R.string.start_remote_record)));
		// Stopped and back while it records, the icon still changes every 500 ms.
		idleFor(2000);
		controllers.get(controllers.size() - 1).pause().stop().restart().resume();
		idle();
		ImageView rec = aty.findViewById(R.id.iv_rec_icon_playaty);
		// The image id is read right after resume, then 500 ms of looper time must swap it for
		// another.
		int shown = shadowOf(rec.getDrawable()).getCreatedFromResId();
		idleFor(500);
		assertTrue(shown != shadowOf(rec.getDrawable()).getCreatedFromResId());
		// Ending the session at the camera makes the screen show the network-lost status once the
		// poller notices.
		CameraSdk.setLogout();
		waitFor("off line", () -> status().equals(app.getString(R.string.discon_net_work)));
	}

	private RemoteList openRemoteList() {
		// Each screen is started through its button and aty moves along, so the next click targets
		// it; the 600 ms idle gives RemoteList's own search time to fill the list.
		click(R.id.iv_lw63main_top_playback);
		aty = startNext(PlayList.class);
		click(R.id.iv_remote_icon_playlist);
		aty = startNext(RemoteList.class);
		idleFor(600);
		return (RemoteList) aty;
	}

	@Test
	public void recordSearchListsRecords() throws Exception {
		startConnected();
		// Two card recordings, 10 s then 2 s of looper time, added after any records already on
		// the card.
		recordOnCard(10000);
		recordOnCard(2000);
		ListView lv = openRemoteList().findViewById(R.id.lv_remote_remoteaty);
		int n = lv.getAdapter().getCount();
		// Earlier records may be listed too, so only the last two items, in order, are this
		// test's.
		assertTrue(n >= 2);
		RemoteVideo first = (RemoteVideo) lv.getAdapter().getItem(n - 2);
		RemoteVideo second = (RemoteVideo) lv.getAdapter().getItem(n - 1);
		// 250 bytes a ms; the screen's redraws may move the test clock on a few ms.
		long span = Long.parseLong(first.str_stop_ms) - Long.parseLong(first.str_start_ms);
		assertTrue(span >= 10000 && span < 10200);
		assertTrue(Long.parseLong(first.str_stop_ms) <= Long.parseLong(second.str_start_ms));
		// 10000 ms at 250 bytes a ms is 2500000 bytes, / 1048576 = 2.38, shown as 2.4MB; 2000 ms
		// gives 500000 bytes, under a MB, so it is shown in KB.
		assertEquals("2.4MB", first.str_video_size);
		assertTrue(second.str_video_size.endsWith("KB"));
		// The start time text is timeConvert of the start milliseconds; the type and lock texts
		// are checked as exact strings.
		assertEquals(PlayAty.timeConvert(Long.parseLong(second.str_start_ms)), second.str_start_time);
		assertEquals("手动", second.str_rec_type);
		assertEquals("未锁", second.str_lock_flag);
		// Without a card the search fails.
		CameraSdk.cardState = 0;
		click(R.id.iv_search_icon_remotelist);
		idleFor(600);
		assertEquals("查询出错，请重试！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playbackPausesSeeksAndStops() throws Exception {
		startConnected();
		recordOnCard(10000);
		ListView lv = openRemoteList().findViewById(R.id.lv_remote_remoteaty);
		// The last item is the 10 s record just made; clicking it opens PlayAty in playback mode,
		// playType 1.
		int last = lv.getAdapter().getCount() - 1;
		RemoteVideo video = (RemoteVideo) lv.getAdapter().getItem(last);
		long start = Long.parseLong(video.str_start_ms), stop = Long.parseLong(video.str_stop_ms);
		lv.performItemClick(null, last, last);
		aty = startNext(PlayAty.class);
		assertEquals(1, PlayAty.playType);
		// After 3000 ms of looper time the position has moved 3000 ms from the record's start,
		// with 200 ms allowed for redraws.
		idleFor(3000);
		long pts = PlayAty.getCurrentPts();
		assertTrue(pts >= start + 3000 && pts < start + 3200);
		// Pausing freezes the position: 2 s later it has not moved.
		click(R.id.iv_pause_videoplayer);
		pts = PlayAty.getCurrentPts();
		idleFor(2000);
		assertEquals(pts, PlayAty.getCurrentPts());
		// Seek, while paused, by dragging the time bar to its middle.
		SeekBar bar = aty.findViewById(R.id.sb_timebar_videoplayer);
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, bar.getHeight() / 2);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2, bar.getHeight() / 2);
		// The bar's scale is 100000 and maps linearly onto the record: for a 10000 ms record,
		// progress 50000 seeks to start + 10000 * 50000 / 100000 = start + 5000.
		assertTrue(bar.getProgress() > 30000 && bar.getProgress() < 70000);
		pts = start + (stop - start) * bar.getProgress() / 100000;
		assertEquals(pts, PlayAty.getCurrentPts());
		// The same button resumes; one second later the position is about 1000 ms past the seek.
		click(R.id.iv_pause_videoplayer);
		idleFor(1000);
		assertTrue(PlayAty.getCurrentPts() >= pts + 1000 && PlayAty.getCurrentPts() < pts + 1200);
		// Stop goes back to the start and holds there, showing the paused image.
		click(R.id.iv_stop_videoplayer);
		ImageView pause = aty.findViewById(R.id.iv_pause_videoplayer);
		assertEquals(R.drawable.alarm_pause_btn, shadowOf(pause.getDrawable()).getCreatedFromResId());
		// Stop holds at the record's start through 2 s of looper time rather than playing on.
		idleFor(2000);
		assertEquals(start, PlayAty.getCurrentPts());
		// Played on, it reaches the end.
		click(R.id.iv_pause_videoplayer);
		// 12 s is more than the 10 s record, so playback reaches its end; the remote play status
		// then reads true and the current time shows the full 00:00:10.
		idleFor(12000);
		assertTrue(PlayAty.getRemotePlayStatus());
		assertEquals("00:00:10", text(R.id.tv_cur_time_videoplayer));
	}
}
