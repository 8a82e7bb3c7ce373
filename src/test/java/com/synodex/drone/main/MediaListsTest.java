/*
 * Exercises the media screens: PlayList leads to the photo, video and remote lists and back, the
 * photo and video lists keep only their own file types and delete only after confirmation,
 * PhotoPlayer shows, rotates, zooms and deletes photos, and video thumbnails stay with their cells
 * after a delete. setUp empties the photo and video folders that Path returns, so every test sees
 * only the files it makes. open() goes through PlayList so each list gets the intent PlayList
 * builds, and grid contents are read from the adapter, whose items are File objects.
 */
package com.synodex.drone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovik.multiple.cx32.R;
import com.h264.drone.app.Path;
import com.h264.drone.dialog.ConnDlg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaListsTest {
	private File photoDir, videoDir;

	@Before
	public void setUp() {
		Path path = new Path(RuntimeEnvironment.getApplication());
		photoDir = path.getPhotoDir();
		videoDir = path.getVideoDir();
		for (File dir : new File[] { photoDir, videoDir }) {
			// Only the folder's direct entries are deleted; tests leave only files and empty
			// folders there.
			for (File f : dir.listFiles()) {
				f.delete();
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens PlayList, taps one of its icons and builds the screen it starts, which must be cls. */
	static <T extends Activity> T open(int icon, Class<T> cls) {
		// Each list screen is reached from a fresh PlayList, which must finish when it starts the
		// list.
		PlayList playList = Robolectric.buildActivity(PlayList.class).setup().get();
		playList.findViewById(icon).performClick();
		assertTrue(playList.isFinishing());
		Intent intent = shadowOf(playList).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	private File file(File dir, String name) throws Exception {
		// An empty file is enough for the lists, which go by the file name, as the filter test
		// shows.
		File f = new File(dir, name);
		new FileOutputStream(f).close();
		return f;
	}

	private void image(String name, int w, int h) throws Exception {
		// A real w × h PNG, so the photo player can decode it and the test can read the bitmap
		// size back.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", new File(photoDir, name));
	}

	private static Set<String> names(GridView grid) {
		// A set, so the test does not depend on the order the list sorts files in.
		Set<String> l = new HashSet<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			l.add(((File) grid.getAdapter().getItem(i)).getName());
		}
		return l;
	}

	/** Taps a grid cell as a user does and returns the intent it starts. */
	private static Intent tapCell(Activity a, GridView grid, int pos) {
		// Both position and id are pos; getChildAt counts from the first visible cell, so this
		// finds the right cell only while the grid is not scrolled.
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void playListOpensEachListAndEachListsBackReturnsToIt() {
		// Each pair is the PlayList icon that opens a list and that list's back icon.
		int[][] screens = { { R.id.iv_photo_icon_playlist, R.id.iv_back_icon_photolist },
				{ R.id.iv_video_icon_playlist, R.id.iv_back_icon_videolist },
				{ R.id.iv_remote_icon_playlist, R.id.iv_back_icon_remotelist } };
		Class<?>[] lists = { PhotoList.class, VideoList.class, RemoteList.class };
		for (int i = 0; i < screens.length; i++) {
			Activity list = open(screens[i][0], lists[i].asSubclass(Activity.class));
			list.findViewById(screens[i][1]).performClick();
			assertTrue(list.isFinishing());
			assertEquals(PlayList.class.getName(),
					shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		}
		// PlayList's own back finishes it without starting any screen.
		PlayList playList = Robolectric.buildActivity(PlayList.class).setup().get();
		playList.findViewById(R.id.iv_back_icon_playlist).performClick();
		assertTrue(playList.isFinishing());
		assertNull(shadowOf(playList).getNextStartedActivity());
	}

	@Test
	public void listsShowOnlyTheirOwnKindOfFile() throws Exception {
		// Only jpg, png and bmp pass, in any letter case; gif, mp4, txt and the folder named
		// album.jpg are left out.
		for (String n : new String[] { "a.jpg", "B.PNG", "c.bmp", "d.gif", "e.mp4", "notes.txt" }) {
			file(photoDir, n);
		}
		new File(photoDir, "album.jpg").mkdir();
		// Only avi, mp4 and h264 pass, in any letter case; mov, jpg and the folder clips.mp4 are
		// left out.
		for (String n : new String[] { "v1.avi", "V2.MP4", "v3.h264", "v4.mov", "p.jpg" }) {
			file(videoDir, n);
		}
		new File(videoDir, "clips.mp4").mkdir();

		GridView photos = (GridView) open(R.id.iv_photo_icon_playlist, PhotoList.class).findViewById(R.id.v_grid_photolist);
		assertEquals(new HashSet<String>(Arrays.asList("a.jpg", "B.PNG", "c.bmp")), names(photos));
		GridView videos = (GridView) open(R.id.iv_video_icon_playlist, VideoList.class).findViewById(R.id.v_grid_videolist);
		assertEquals(new HashSet<String>(Arrays.asList("v1.avi", "V2.MP4", "v3.h264")), names(videos));
		// All three cells are laid out as views, not just held in the adapter.
		assertEquals(3, videos.getChildCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deleteIsAskedAndOnlyConfirmRemovesFileAndCell() throws Exception {
		// Columns: folder, two file names, PlayList icon, list class, grid id, and the extra under
		// which the player gets the path list.
		Object[][] cases = { { photoDir, "x.jpg", "y.png", R.id.iv_photo_icon_playlist, PhotoList.class, R.id.v_grid_photolist, "m_filelist_photolist" },
				{ videoDir, "x.avi", "y.mp4", R.id.iv_video_icon_playlist, VideoList.class, R.id.v_grid_videolist, "m_filelist_videolist" } };
		for (Object[] c : cases) {
			file((File) c[0], (String) c[1]);
			file((File) c[0], (String) c[2]);
			Activity list = open((Integer) c[3], (Class<? extends Activity>) c[4]);
			GridView grid = (GridView) list.findViewById((Integer) c[5]);
			// Whichever file sorts first is the one deleted, so the test follows the adapter, not
			// the names.
			File first = (File) grid.getAdapter().getItem(0);
			File second = (File) grid.getAdapter().getItem(1);

			// The cell's delete icon opens a ConnDlg; Cancel closes it and leaves both file and
			// cell.
			grid.getChildAt(0).findViewById(R.id.iv_delete_icon_gridview).performClick();
			ConnDlg dlg = (ConnDlg) ShadowDialog.getLatestDialog();
			assertTrue(dlg.isShowing());
			assertEquals("Delete File?", ((TextView) dlg.findViewById(R.id.tv_title_connect_dialog)).getText().toString());
			TextView cancel = (TextView) dlg.findViewById(R.id.tv_goto_wifi_dialog);
			assertEquals("Cancel", cancel.getText().toString());
			cancel.performClick();
			assertFalse(dlg.isShowing());
			assertTrue(first.exists());
			assertEquals(2, grid.getAdapter().getCount());

			grid.getChildAt(0).findViewById(R.id.iv_delete_icon_gridview).performClick();
			dlg = (ConnDlg) ShadowDialog.getLatestDialog();
			TextView confirm = (TextView) dlg.findViewById(R.id.tv_goto_play_dialog);
			assertEquals("Confirm", confirm.getText().toString());
			// Confirm deletes the file and its cell; the looper must run for the grid to drop the
			// view.
			confirm.performClick();
			idle();
			assertFalse(dlg.isShowing());
			assertFalse(first.exists());
			assertTrue(second.exists());
			assertEquals(1, grid.getAdapter().getCount());
			assertEquals(1, grid.getChildCount());
			// the player is handed the paths that are left
			Intent play = tapCell(list, grid, 0);
			assertEquals(Arrays.asList(second.getPath()), play.getStringArrayListExtra((String) c[6]));
			assertEquals(0, play.getIntExtra("m_filelist_cur", -1));
		}
	}

	/**
	 * Finger i gets pointer id i, and all fingers sit at y 200; the action goes in as given, so
	 * callers shift in the pointer index. The event is recycled after dispatch.
	 */
	private static void touch(View v, int action, float... xs) {
		int n = xs.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
		}
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static int[] shownSize(Gallery g) {
		// The bitmap size of the photo shown now, read from the gallery's selected view.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) g.getSelectedView()).getDrawable();
		return new int[] { d.getBitmap().getWidth(), d.getBitmap().getHeight() };
	}

	@Test
	public void photoPlayerShowsChosenPhotoRotatesZoomsAndDeletesToTheLast() throws Exception {
		// The three sizes differ, so the size on screen tells which file is shown.
		image("p1.png", 40, 30);
		image("p2.png", 60, 20);
		image("p3.png", 50, 10);
		ActivityController<PhotoList> listScreen = Robolectric.buildActivity(PhotoList.class).setup();
		PhotoList list = listScreen.get();
		GridView grid = (GridView) list.findViewById(R.id.v_grid_photolist);
		String chosen = ((File) grid.getAdapter().getItem(1)).getName();
		Intent intent = tapCell(list, grid, 1);
		PhotoPlayer player = Robolectric.buildActivity(PhotoPlayer.class, intent).setup().get();
		idle();
		Gallery g = (Gallery) player.findViewById(R.id.gallery_photoplayer_usbcamera);
		assertEquals(1, g.getSelectedItemPosition());
		int[] size = shownSize(g);
		// The adapter order is not fixed, so the expected size is picked by the name of the file
		// at index 1.
		int[] expected = chosen.equals("p1.png") ? new int[] { 40, 30 } : chosen.equals("p2.png") ? new int[] { 60, 20 } : new int[] { 50, 10 };
		assertEquals(Arrays.toString(expected), Arrays.toString(size));
		assertEquals(640, g.getSelectedView().getLayoutParams().width);

		// Rotating swaps width and height; a second rotate brings the first size back.
		player.findViewById(R.id.rotate_photoplay_usbcamera).performClick();
		idle();
		assertEquals(Arrays.toString(new int[] { expected[1], expected[0] }), Arrays.toString(shownSize(g)));
		player.findViewById(R.id.rotate_photoplay_usbcamera).performClick();
		idle();
		assertEquals(Arrays.toString(expected), Arrays.toString(shownSize(g)));

		// two fingers 100 px apart spread to 228 px: 128/640 = +0.2
		touch(g, MotionEvent.ACTION_DOWN, 300);
		touch(g, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 400);
		touch(g, MotionEvent.ACTION_MOVE, 236, 464);
		View shown = g.getSelectedView();
		// From 640 × 480 the view grows by 1.2 to 768 × 576.
		assertEquals(768, shown.getLayoutParams().width);
		assertEquals(576, shown.getLayoutParams().height);
		touch(g, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 236, 464);
		touch(g, MotionEvent.ACTION_UP, 236);
		idle();

		File deleted = new File(photoDir, chosen);
		// The first delete removes the shown photo and leaves two in the gallery, with the player
		// still open.
		player.findViewById(R.id.delete_photoplay_usbcamera).performClick();
		idle();
		assertFalse(deleted.exists());
		assertEquals(2, g.getAdapter().getCount());
		assertFalse(player.isFinishing());
		player.findViewById(R.id.delete_photoplay_usbcamera).performClick();
		idle();
		// The third press leaves no photos: the player toasts and finishes, and the folder is
		// empty.
		player.findViewById(R.id.delete_photoplay_usbcamera).performClick();
		assertEquals("No Photo File!", ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());
		assertEquals(0, photoDir.listFiles().length);
		// back in the list, the deleted photos are gone
		listScreen.pause().stop().restart().resume();
		idle();
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(0, grid.getChildCount());
	}

	@Test
	public void thumbnailsStayWithTheirCellsAfterADeleteWhileScrolled() throws Exception {
		for (int i = 0; i < 20; i++) {
			File f = file(videoDir, "c" + i + ".mp4");
			// Each clip gets a frame at time 1 that is i + 1 px wide, so a thumbnail's width names
			// its clip.
			ShadowMediaMetadataRetriever.addFrame(f.getAbsolutePath(), 1, Bitmap.createBitmap(i + 1, 1, Bitmap.Config.ARGB_8888));
		}
		VideoList list = open(R.id.iv_video_icon_playlist, VideoList.class);
		GridView grid = (GridView) list.findViewById(R.id.v_grid_videolist);
		// scrolled down to the fourth row, which shows the third one first
		grid.setSelection(12);
		idle();
		assertEquals(8, grid.getFirstVisiblePosition());
		// Deletes the second visible cell, position 9, and confirms it.
		grid.getChildAt(1).findViewById(R.id.iv_delete_icon_gridview).performClick();
		((ConnDlg) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_goto_play_dialog).performClick();
		idle();
		assertEquals(19, grid.getAdapter().getCount());
		// each shown cell ends with its own clip's frame (clip n's is n + 1 px wide)
		String shown = "", expected = "";
		// Polls up to 250 times, 20 ms apart, until the widths match and are not empty, because
		// thumbnails load later; for c12.mp4 the expected width is 13, and a cell with no bitmap
		// yet counts as 0.
		for (int t = 0; t < 250 && !(shown.equals(expected) && !shown.isEmpty()); t++) {
			Thread.sleep(20);
			idle();
			shown = expected = "";
			for (int i = 0; i < grid.getChildCount(); i++) {
				String name = ((File) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i)).getName();
				expected += (Integer.parseInt(name.substring(1, name.indexOf('.'))) + 1) + " ";
				Drawable d = ((ImageView) grid.getChildAt(i).findViewById(R.id.iv_pic_gridivew)).getDrawable();
				shown += (d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0) + " ";
			}
		}
		assertEquals(expected, shown);
	}
}
