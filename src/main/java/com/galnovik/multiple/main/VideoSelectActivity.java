package com.galnovik.multiple.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.galnovik.multiple.cx32.R;
import com.synodex.drone.main.RemoteList;
import com.synodex.drone.main.VideoList;

/**
 * The playback choice: the videos on the phone or the recordings on the drone's card.
 */
public class VideoSelectActivity extends Activity {
	private ImageView iv_Back, iv_Local, iv_TFCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoselect);
		iv_Back = (ImageView) findViewById(R.id.iv_videoselect_back);
		iv_Local = (ImageView) findViewById(R.id.iv_videoselect_local);
		iv_TFCard = (ImageView) findViewById(R.id.iv_videoselect_tfcard);
		iv_Back.setOnClickListener(listener);
		iv_Local.setOnClickListener(listener);
		iv_TFCard.setOnClickListener(listener);
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_videoselect_back:
				// LW93MainActivity finished itself when it opened this screen, so it is started anew.
				finish();
				startActivity(new Intent(VideoSelectActivity.this, LW93MainActivity.class));
				break;
			case R.id.iv_videoselect_local:
				startActivity(new Intent(VideoSelectActivity.this, VideoList.class));
				break;
			case R.id.iv_videoselect_tfcard:
				startActivity(new Intent(VideoSelectActivity.this, RemoteList.class));
				break;
			default:
				break;
			}
		}
	};

	// The back key does what the back button does.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
			listener.onClick(iv_Back);
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
}
