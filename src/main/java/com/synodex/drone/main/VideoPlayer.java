/*
 * Plays a list of video file paths handed in by the launching intent, starting at the given index.
 * Previous and next buttons move through the list and wrap around at both ends. When a video
 * finishes, the next one starts after one second. When one is prepared, the time bar and labels
 * are set up, and a runnable refreshes them every second. vIndex, isStop and t_total are shared by
 * the click handler, the listeners and the runnables; the volume bar mirrors and sets the level
 * through Volume, and the pause icon shows the play image while playing and the pause image
 * otherwise.
 */
package com.synodex.drone.main;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h264.drone.adapter.Times;
import com.h264.drone.adapter.Video;
import com.h264.drone.adapter.Volume;
import com.galnovik.multiple.cx32.R;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayer extends Activity {
	private Video mVideoView = null;

	private TextView tv_cur_time = null;
	private TextView tv_left_time = null;
	private ImageView iv_prev = null;
	private ImageView iv_pause = null;
	private ImageView iv_stop = null;
	private ImageView iv_next = null;
	private SeekBar sb_voice = null;
	private SeekBar sb_time = null;
	private RelativeLayout ly_status = null;
	private RelativeLayout ly_time = null;
	private ImageView iv_back = null;
	private ImageView iv_bg = null;

	/**
	 * Duration in milliseconds of the current video, set in onPrepared and used as the time bar
	 * maximum.
	 */
	private int t_total = 0;

	Handler mHandler = new Handler();
	private List<String> mVideoList = new ArrayList<String>();
	private int vIndex = 0;

	private boolean isVideoPlay = true;
	private String Tag = "VideoPlayer";

	/**
	 * Set when the stop button released the player, telling the pause button it must load the path
	 * again before starting.
	 */
	private boolean isStop = false;// 是否为stop

	// 播放出错
	private class ErrorListener implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error as handled, so the completion listener does not fire
			// and no next video starts.
			mVideoView.stopPlayback();
			iv_pause.setImageResource(R.drawable.alarm_pause_btn);
			return true;
		}

	}

	// 播放完成,播放下一个视频
	private class CompletionListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// The delayed auto-advance is removed in onDestroy, so a pending one does not run
			// after the activity is gone.
			mHandler.postDelayed(mNextPlayRunnable, 1000);
		}

	}

	// 播放下一个
	Runnable mNextPlayRunnable = new Runnable() {

		@Override
		public void run() {
			// Wraps to the first video after the last; with one video it replays that same one.
			if (vIndex < mVideoList.size() - 1) {
				vIndex++;
			} else {
				vIndex = 0;
			}
			String path = mVideoList.get(vIndex);
			mVideoView.setVideoPath(path);
			mVideoView.start();
			iv_pause.setImageResource(R.drawable.alarm_play_btn);
		}
	};

	// 准备完成监听
	private class PreparedListener implements MediaPlayer.OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mVideoView.isPlaying()) {
				iv_pause.setImageResource(R.drawable.alarm_play_btn);
			}
			int curTime = mVideoView.getCurrentPosition();
			t_total = mVideoView.getDuration();
			sb_time.setMax(t_total);
			sb_time.setProgress(curTime);
			tv_cur_time.setText(new Times(curTime).getTime());
			tv_left_time.setText(new Times(t_total).getTime());

			mHandler.post(mVideoUIRunnable);
		}

	}

	Runnable mVideoUIRunnable = new Runnable() {

		@Override
		public void run() {
			int time = mVideoView.getCurrentPosition();

			// Within the last second the label and bar snap to the full duration: with t_total
			// 10000 and time 9400 the gap is 600, so the label reads "00:00:10".
			if ((t_total - time) < 1000 || time == t_total) {
				Times times = new Times(t_total);
				tv_cur_time.setText(times.getTime());
				sb_time.setProgress(t_total);

			} else {
				Times times = new Times(time);
				tv_cur_time.setText(times.getTime());
				sb_time.setProgress(time);

			}
			// Re-posts itself each second until onDestroy removes it.
			mHandler.postDelayed(mVideoUIRunnable, 1000);
		}
	};

	// 音量进度条变化监听
	private class VoiceChange implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The level is applied only when the finger lifts, not while dragging.
			int curVoice = seekBar.getProgress();
			mVolume.setCurVol(curVoice);
		}

	}

	// 进度条变化
	private class TimeChange implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks only when the finger lifts; progress is in milliseconds because the bar's
			// maximum is the duration.
			int process = seekBar.getProgress();
			Times times = new Times(process);
			tv_cur_time.setText(times.getTime());
			mVideoView.seekTo(process); // seekBar改变时，跳转到指定位置
		}

	}

	private Volume mVolume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);

		// Must be created before widget_init, which reads the maximum and current level from it.
		mVolume = new Volume(this);
		widget_init();
		Intent intent = getIntent();
		// Without the index extra the first video plays; the list extra has no default, so the
		// launcher must supply it.
		vIndex = intent.getIntExtra("m_filelist_cur", 0);// 正在播放的视频
		mVideoList = intent.getStringArrayListExtra("m_filelist_videolist");// 视频集合

		String path = mVideoList.get(vIndex);
		Log.e(Tag, path);
		mVideoView.setVideoPath(path);
		// Keeps the display on for as long as this view is shown.
		mVideoView.setKeepScreenOn(true);
		mVideoView.start();
		iv_pause.setImageResource(R.drawable.alarm_play_btn);

	}

	// 控件初始化
	private void widget_init() {
		mVideoView = (Video) findViewById(R.id.v_videoview_videoplayer);
		tv_cur_time = (TextView) findViewById(R.id.tv_cur_time_videoplayer);
		tv_left_time = (TextView) findViewById(R.id.tv_left_time_videoplayer);
		iv_stop = (ImageView) findViewById(R.id.iv_stop_videoplayer);
		iv_prev = (ImageView) findViewById(R.id.iv_prev_videoplayer);
		iv_next = (ImageView) findViewById(R.id.iv_next_videoplayer);
		iv_back = (ImageView) findViewById(R.id.iv_back_icon_videoplayer);
		iv_pause = (ImageView) findViewById(R.id.iv_pause_videoplayer);
		iv_bg = (ImageView) findViewById(R.id.iv_bg_videoplayer);
		sb_time = (SeekBar) findViewById(R.id.sb_timebar_videoplayer);
		sb_voice = (SeekBar) findViewById(R.id.sb_voice_control_videoplayer);

		iv_stop.setOnClickListener(new ClickListener());
		iv_pause.setOnClickListener(new ClickListener());
		iv_prev.setOnClickListener(new ClickListener());
		iv_next.setOnClickListener(new ClickListener());
		iv_back.setOnClickListener(new ClickListener());
		sb_time.setOnSeekBarChangeListener(new TimeChange());
		sb_voice.setOnSeekBarChangeListener(new VoiceChange());

		sb_voice.setMax(mVolume.getMaxVol());// 设置最大音量
		sb_voice.setProgress(mVolume.getCurVol());// 设置当前音量

		// Makes the video view fill the parent layout on all four sides.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mVideoView.setLayoutParams(layoutParams);
		mVideoView.setOnCompletionListener(new CompletionListener());
		mVideoView.setOnPreparedListener(new PreparedListener());
		mVideoView.setOnErrorListener(new ErrorListener());
	}

	public class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_stop_videoplayer:
				// stopPlayback releases the player, so isStop records that the path must be set
				// again before playing.
				mVideoView.stopPlayback();
				iv_pause.setImageResource(R.drawable.alarm_pause_btn);
				isStop = true;
				break;

			case R.id.iv_prev_videoplayer:
				isStop = false;
				if (mVideoView.isPlaying()) {
					mVideoView.stopPlayback();
				}
				// Wraps to the last video before the first.
				if (vIndex > 0) {
					vIndex--;
				} else {
					vIndex = mVideoList.size() - 1;
				}
				mVideoView.setVideoPath(mVideoList.get(vIndex));
				mVideoView.start();
				iv_pause.setImageResource(R.drawable.alarm_play_btn);
				break;

			case R.id.iv_pause_videoplayer:
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					iv_pause.setImageResource(R.drawable.alarm_pause_btn);
				} else {
					// After a stop the view has no loaded source, so the current path is set
					// again; after a pause, start resumes where it left off.
					if (isStop) {
						mVideoView.setVideoPath(mVideoList.get(vIndex));
					}
					mVideoView.start();
					isStop = false;
					iv_pause.setImageResource(R.drawable.alarm_play_btn);
				}
				break;

			case R.id.iv_next_videoplayer:
				isStop = false;
				if (vIndex < mVideoList.size() - 1) {
					vIndex++;
				} else {
					vIndex = 0;
				}
				mVideoView.setVideoPath(mVideoList.get(vIndex));
				mVideoView.start();
				iv_pause.setImageResource(R.drawable.alarm_play_btn);
				break;

			case R.id.iv_back_icon_videoplayer:
				onBackPressed();
				break;
			default:
				break;
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pauses when the screen is left; playback does not restart on return, and the icon shows
		// paused.
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
			iv_pause.setImageResource(R.drawable.alarm_pause_btn);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Both volume keys only copy the current level from Volume into the bar, once the window
		// has changed it; the key still goes to super.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int curVoice = mVolume.getCurVol();
			sb_voice.setProgress(curVoice);// 设置当前音量
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			int curVoice = mVolume.getCurVol();
			sb_voice.setProgress(curVoice);// 设置当前音量
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes both pending runnables so they do not touch the views after destroy.
		mHandler.removeCallbacks(mVideoUIRunnable);
		mHandler.removeCallbacks(mNextPlayRunnable);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Playback is stopped before finish, and the fade animations replace the default
		// transition.
		mVideoView.stopPlayback();
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

}
