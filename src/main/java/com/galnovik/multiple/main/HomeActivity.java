package com.galnovik.multiple.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.galnovik.multiple.cx32.R;
import com.h264.drone.app.Applications;
import com.synodex.drone.main.PlayAty;

/**
 * The launcher: one button for each kind of drone.
 */
public class HomeActivity extends Activity {
	private ImageView iv_Home_Play_LW63, iv_Home_Play_LW93;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		iv_Home_Play_LW63 = (ImageView) findViewById(R.id.iv_home_play_lw63);
		iv_Home_Play_LW93 = (ImageView) findViewById(R.id.iv_home_play_lw93);
		iv_Home_Play_LW63.setOnClickListener(listener);
		iv_Home_Play_LW93.setOnClickListener(listener);
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_home_play_lw63:
				// PlayAty goes back here with its back button, so this screen stays.
				PlayAty.playType = 0;
				startActivity(new Intent(HomeActivity.this, PlayAty.class));
				break;
			case R.id.iv_home_play_lw93:
				// LW93MainActivity starts this screen anew when it goes back.
				finish();
				startActivity(new Intent(HomeActivity.this, LW93MainActivity.class));
				break;
			default:
				break;
			}
		}
	};

	// Leaving the app from here closes the camera session that Wifi opened.
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (Applications.mWifi != null) {
			Applications.mWifi.exit();
			// PlayAty makes a new Wifi, which connects again, when it is next opened.
			Applications.mWifi = null;
		}
	}
}
