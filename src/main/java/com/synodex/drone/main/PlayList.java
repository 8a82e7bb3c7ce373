/*
 * Wires four image buttons to ClickListener, which switches on the clicked view's id: back takes
 * the normal onBackPressed path, and each list button passes its target class to startIntent.
 */
package com.synodex.drone.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galnovik.multiple.cx32.R;

/**
 * Playback menu: opens the local photo list, the local video list or the list of recordings on
 * the drone's card. Each list's back starts this screen anew, so it finishes when it opens one.
 */
public class PlayList extends Activity {
	private ImageView iv_back = null;
	private ImageView iv_photo = null;
	private ImageView iv_video = null;
	private ImageView iv_remote = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		widget_init();
	}

	private void widget_init() {
		iv_back = (ImageView) findViewById(R.id.iv_back_icon_playlist);
		iv_photo = (ImageView) findViewById(R.id.iv_photo_icon_playlist);
		iv_video = (ImageView) findViewById(R.id.iv_video_icon_playlist);
		iv_remote = (ImageView) findViewById(R.id.iv_remote_icon_playlist);

		// Each button gets its own listener; the listener keeps no state, so they all act the
		// same.
		iv_back.setOnClickListener(new ClickListener());
		iv_photo.setOnClickListener(new ClickListener());
		iv_video.setOnClickListener(new ClickListener());
		iv_remote.setOnClickListener(new ClickListener());
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Any id other than these four falls through the switch and does nothing.
			switch (v.getId()) {
			case R.id.iv_back_icon_playlist:
				onBackPressed();
				break;
			case R.id.iv_photo_icon_playlist:
				startIntent(PhotoList.class);
				break;
			case R.id.iv_video_icon_playlist:
				startIntent(VideoList.class);
				break;
			case R.id.iv_remote_icon_playlist:
				startIntent(RemoteList.class);
				break;
			}
		}
	}

	private void startIntent(Class<?> cls) {
		// finish only marks this screen to close; the new one is still started from it just below.
		finish();
		Intent intent = new Intent();
		intent.setClass(PlayList.this, cls);
		startActivity(intent);
		// Must come after startActivity to apply to that launch: the new screen slides in from the
		// left while this one slides out to the right.
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
}
