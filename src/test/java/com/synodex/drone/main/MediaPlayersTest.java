/*
 * Exercises the local video player and the list of records on the card under Robolectric. Each
 * test reaches its screen through MediaListsTest.open and then drives it only through views,
 * shadow listeners and the main looper's clock, so timed steps such as the one-second move to the
 * next clip run only when the test idles the looper. setUp leaves a freshly formatted normal card,
 * a closed session, playType 0 and empty local photo and video folders, so every count and list
 * position a test checks comes from what that test creates.
 */
package com.synodex.drone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.galnovik.multiple.cx32.R;
import com.h264.drone.app.Path;
import com.h264.drone.interfaces.RemoteInter;
import com.h264.drone.interfaces.SDInfo;
import com.h264.drone.sdk.CameraSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayersTest {

	@Before
	public void setUp() {
		// an empty, normal card and no login
		CameraSdk.cardState = 0x07;
		// Formatting needs a login, so the session is opened only for the format and closed again;
		// the loop spins until the format reports progress 100 or the state query returns false,
		// so no record from an earlier test is left on the card.
		PlayAty.setLogin();
		PlayAty.startSDCardFormat(0);
		SDInfo info = new SDInfo();
		while (PlayAty.getSDCardFormatState(info) && info.formatProgress < 100) {
		}
		PlayAty.setLogout();
		PlayAty.playType = 0;
		Path path = new Path(RuntimeEnvironment.getApplication());
		// Local files are removed too, so the video grid starts empty and holds only what a test
		// writes.
		for (File dir : new File[] { path.getPhotoDir(), path.getVideoDir() }) {
			for (File f : dir.listFiles()) {
				f.delete();
			}
		}
	}

	/**
	 * Reads, through the drawable's shadow, the resource id the image was loaded from, so the play
	 * and pause looks can be compared as R.drawable ids.
	 */
	private static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Acts out a drag that ends at progress: the bar is moved, then the listener registered on it
	 * gets onStopTrackingTouch as after a real release.
	 */
	private static void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void videoPlayerPlaysChosenFileStepsPausesStopsSeeksAndSetsVolume() throws Exception {
		File dir = new Path(RuntimeEnvironment.getApplication()).getVideoDir();
		// Empty files are enough: the test only compares the paths the player hands to the shadow
		// VideoView, by their index in the list the grid sends, never by name.
		for (String n : new String[] { "a.avi", "b.mp4", "c.h264" }) {
			new FileOutputStream(new File(dir, n)).close();
		}
		VideoList list = MediaListsTest.open(R.id.iv_video_icon_playlist, VideoList.class);
		GridView grid = (GridView) list.findViewById(R.id.v_grid_videolist);
		// Clicking the third cell starts VideoPlayer with the whole list in its intent, so index 2
		// is the chosen file and the other two are its neighbours for next and prev.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent intent = shadowOf(list).getNextStartedActivity();
		List<String> paths = intent.getStringArrayListExtra("m_filelist_videolist");
		// setup() runs create, start and resume, so playback has already begun when the first
		// asserts run; alarm_play_btn is the image shown while playing.
		ActivityController<VideoPlayer> screen = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
		VideoPlayer player = screen.get();
		VideoView video = (VideoView) player.findViewById(R.id.v_videoview_videoplayer);
		ShadowVideoView sv = shadowOf(video);
		ImageView pause = (ImageView) player.findViewById(R.id.iv_pause_videoplayer);
		assertEquals(paths.get(2), sv.getVideoPath());
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		assertEquals(R.drawable.alarm_play_btn, icon(pause));
		// sized by the screen, not by the clip
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(player.getResources().getDisplayMetrics().widthPixels, video.getMeasuredWidth());
		assertEquals(player.getResources().getDisplayMetrics().heightPixels, video.getMeasuredHeight());

		// prepared: the time bar spans the clip
		sv.setDuration(65400);
		sv.getOnPreparedListener().onPrepared(null);
		SeekBar time = (SeekBar) player.findViewById(R.id.sb_timebar_videoplayer);
		TextView cur = (TextView) player.findViewById(R.id.tv_cur_time_videoplayer);
		// 65400 ms is 65.4 s; the bar's max takes the raw milliseconds, while the total text shows
		// whole seconds, 65 s, as 00:01:05.
		assertEquals(65400, time.getMax());
		assertEquals("00:01:05\n", ((TextView) player.findViewById(R.id.tv_left_time_videoplayer)).getText().toString());
		assertEquals("00:00:00\n", cur.getText().toString());

		// next from the last wraps to the first, prev from the first back to the last
		player.findViewById(R.id.iv_next_videoplayer).performClick();
		// The list has three entries, so next from index 2 wraps to 0 and prev from 0 goes back to
		// 2.
		assertEquals(paths.get(0), sv.getVideoPath());
		player.findViewById(R.id.iv_prev_videoplayer).performClick();
		assertEquals(paths.get(2), sv.getVideoPath());
		// a finished clip moves on after a second
		sv.getOnCompletionListener().onCompletion(null);
		// The completion only schedules the step; idling one second of looper time runs it, moving
		// from index 2 to 0 by the same wrap and starting that clip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(paths.get(0), sv.getVideoPath());
		assertEquals(R.drawable.alarm_play_btn, icon(pause));

		// The pause button toggles: the first click pauses and shows alarm_pause_btn, the second
		// resumes and shows alarm_play_btn again.
		player.findViewById(R.id.iv_pause_videoplayer).performClick();
		assertEquals(ShadowVideoView.PAUSE, sv.getCurrentVideoState());
		assertEquals(R.drawable.alarm_pause_btn, icon(pause));
		pause.performClick();
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		assertEquals(R.drawable.alarm_play_btn, icon(pause));
		// Stop shows the paused image too, so only the video state tells stop from pause.
		player.findViewById(R.id.iv_stop_videoplayer).performClick();
		assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
		assertEquals(R.drawable.alarm_pause_btn, icon(pause));
		// next and prev start a clip, so they show the playing image
		player.findViewById(R.id.iv_next_videoplayer).performClick();
		assertEquals(R.drawable.alarm_play_btn, icon(pause));
		player.findViewById(R.id.iv_stop_videoplayer).performClick();
		player.findViewById(R.id.iv_prev_videoplayer).performClick();
		assertEquals(R.drawable.alarm_play_btn, icon(pause));
		player.findViewById(R.id.iv_stop_videoplayer).performClick();
		// With the view's path cleared after a stop, the pause button reopens the list's current
		// entry: next moved to index 1 and prev back to 0, so paths.get(0) plays.
		video.setVideoPath(null);
		pause.performClick();
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		assertEquals(paths.get(0), sv.getVideoPath());

		// Releasing the time bar at 30000 seeks the view there and the current-time text follows
		// at once, as 00:00:30.
		release(time, 30000);
		assertEquals(30000, video.getCurrentPosition());
		assertEquals("00:00:30\n", cur.getText().toString());
		// under a second from the end shows the total and a full bar
		video.seekTo(64600);
		// 64600 is 800 ms before the 65400 end, under one second, so after the next one-second
		// refresh the text shows the total and the bar sits at its max.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("00:01:05\n", cur.getText().toString());
		assertEquals(65400, time.getProgress());

		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		SeekBar voice = (SeekBar) player.findViewById(R.id.sb_voice_control_videoplayer);
		// The volume bar's range is the music stream's range, and releasing it at 3 sets that
		// stream to 3.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), voice.getMax());
		release(voice, 3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// the window changes the stream between the key's down and up
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The bar reads 5, the level set between the two key events, so on key up it is refreshed
		// from the stream's current volume rather than stepped by the key.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(5, voice.getProgress());

		// left as a clip ends: the next one does not start after the screen is gone
		sv.getOnCompletionListener().onCompletion(null);
		// The completion just fired leaves a one-second step pending; back stops the view and
		// finishes, and after destroy idling that second still leaves the view stopped, so the
		// pending step never restarts it.
		player.findViewById(R.id.iv_back_icon_videoplayer).performClick();
		assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
		assertTrue(player.isFinishing());
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
	}

	/**
	 * Runs every main-looper task due within ms of the shadow clock, so timers and delayed posts
	 * fire without real waiting.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Reads the text of one view inside the row at pos; only rows already laid out as children of
	 * the list can be read this way.
	 */
	private static String row(ListView lv, int pos, int id) {
		return ((TextView) lv.getChildAt(pos).findViewById(id)).getText().toString();
	}

	@Test
	public void remoteListShowsCardRecordsAndOpensOneForPlaybackOnANormalCard() {
		// two recordings on the card, 2 s and 8 s of the looper's clock at 250 bytes a millisecond
		long[] lengths = { 2000, 8000 };
		// The sizes follow from 250 bytes a ms: 2000 ms is 500000 bytes, 500000 / 1024 = 488.28,
		// shown as 488.3KB; 8000 ms is 2000000 bytes, / 1048576 = 1.907, shown as 1.9MB.
		String[] sizes = { "488.3KB", "1.9MB" };
		PlayAty.setLogin();
		for (long ms : lengths) {
			PlayAty.startRemoteRecord();
			idleFor(ms);
			PlayAty.stopRemoteRecord();
		}
		// Logging out again makes the list's own first search fail.
		PlayAty.setLogout();

		RemoteList list = MediaListsTest.open(R.id.iv_remote_icon_playlist, RemoteList.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_remote_remoteaty);
		// The list searches by itself on open; half a second later that search has failed with the
		// error toast, since no session is open.
		idleFor(500);
		assertEquals("查询出错，请重试！", ShadowToast.getTextOfLatestToast());
		// A manual search without a session toasts the network-lost text and leaves the adapter
		// empty.
		list.findViewById(R.id.iv_search_icon_remotelist).performClick();
		assertEquals(list.getString(R.string.discon_net_work), ShadowToast.getTextOfLatestToast());
		idleFor(500);
		assertEquals(0, lv.getAdapter().getCount());

		// With a session both recordings are listed; setUp's format makes them the only two.
		PlayAty.setLogin();
		list.findViewById(R.id.iv_search_icon_remotelist).performClick();
		idleFor(500);
		assertEquals(2, lv.getChildCount());

		// Opening a record checks the card first: state 0 toasts that no card exists, 0x03 toasts
		// the card error, and neither starts an activity.
		CameraSdk.cardState = 0;
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertEquals("SD Card not exist!", ShadowToast.getTextOfLatestToast());
		CameraSdk.cardState = 0x03;
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertEquals(list.getString(R.string.sd_card_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		CameraSdk.cardState = 0x07;
		// Only the normal state opens playback; playType is reset every turn, so reading 1 proves
		// this click set it.
		for (int i = 0; i < 2; i++) {
			PlayAty.playType = 0;
			lv.performItemClick(lv.getChildAt(i), i, i);
			assertEquals(PlayAty.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
			assertEquals(1, PlayAty.playType);
			// the row shows the record that playback was given
			long start = RemoteInter.PBStartTime, stop = RemoteInter.PBStopTime;
			// PlayAty gets the record through the RemoteInter start and stop times; the row's
			// texts, length and size must all match them, so row i is record i in recording order.
			assertEquals(PlayAty.timeConvert(start), row(lv, i, R.id.tv_start_time_remoteaty));
			assertEquals(PlayAty.timeConvert(stop), row(lv, i, R.id.tv_stop_time_remoteaty));
			assertEquals(lengths[i], stop - start);
			assertEquals(sizes[i], row(lv, i, R.id.tv_video_size_remoteaty));
		}
	}
}
