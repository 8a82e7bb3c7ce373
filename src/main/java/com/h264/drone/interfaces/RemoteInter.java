/*
 * Drives the playback controls of an activity's remote player screen by binding its buttons and
 * seek bars and polling PlayAty for the playback position. The static PBStartTime and PBStopTime
 * bound the clip and must be set before construction, because widget_init reads them to show the
 * total length. A runnable on mHandler reposts itself to refresh the time label and the time bar
 * each second. Dragging the time bar suspends that loop and then seeks. showStatus and
 * onDisconnect both end by finishing the activity with a fade.
 */
package com.h264.drone.interfaces;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synodex.drone.main.PlayAty;
import com.h264.drone.adapter.Times;
import com.h264.drone.adapter.Volume;
import com.galnovik.multiple.cx32.R;

public class RemoteInter{

	private Activity activity = null;
	private ImageView iv_stop_icon = null , iv_pause_icon = null;
	private SeekBar sb_time = null , sb_volume = null;
	private ImageView iv_back = null;
	private Volume mVolume = null;
	private ImageView iv_next = null, iv_prev = null;
	/**
	 * The time bar runs from 0 to this value, mapped linearly onto PBStartTime..PBStopTime.
	 */
	private static final int SEEKBAR_MAX_NUM = 100000;
	private TextView tv_cur_time = null, tv_total_time = null, tv_status = null;
	Handler mHandler  = new Handler();
	public static long PBStartTime = 0 , PBStopTime =0;
	/**
	 * Counts refresh ticks in which PlayAty reports no remote play. The remote-play branch of the
	 * tick reposts only while this count is 4 or less.
	 */
	private int remoteOver = 0;
	Handler mStatuHandler  = new Handler();


	public RemoteInter(Activity activity){
		this.activity = activity;
		widget_init();
	}
	
	private void widget_init(){
		mVolume = new Volume(activity);
		iv_back = (ImageView) activity.findViewById(R.id.iv_back_icon_remoteplayer);
		iv_stop_icon = (ImageView) activity.findViewById(R.id.iv_stop_videoplayer);
		iv_pause_icon = (ImageView) activity.findViewById(R.id.iv_pause_videoplayer);
		sb_time = (SeekBar) activity.findViewById(R.id.sb_timebar_videoplayer);
		sb_volume = (SeekBar) activity.findViewById(R.id.sb_voice_control_videoplayer);
		tv_cur_time = (TextView) activity.findViewById(R.id.tv_cur_time_videoplayer);
		tv_status = (TextView) activity.findViewById(R.id.tv_device_status_remoteplayer);
		tv_total_time = (TextView) activity.findViewById(R.id.tv_left_time_videoplayer);
		sb_volume.setMax(mVolume.getMaxVol());
		sb_volume.setProgress(mVolume.getCurVol());
		iv_next = (ImageView) activity.findViewById(R.id.iv_next_videoplayer);
		iv_prev = (ImageView) activity.findViewById(R.id.iv_prev_videoplayer);
		iv_next.setImageResource(R.drawable.alarm_tran_icon);
		iv_prev.setImageResource(R.drawable.alarm_tran_icon);
		iv_back.setOnClickListener(new ClickListener());
		iv_stop_icon.setOnClickListener(new ClickListener());
		iv_pause_icon.setOnClickListener(new ClickListener());
		sb_time.setOnSeekBarChangeListener(new TimeChange());
		sb_volume.setOnSeekBarChangeListener(new VolumeChange());

		// With bounds 1000 and 4600 the total is 3600, and Times turns it into the total-length
		// label.
		int total = (int) (PBStopTime - PBStartTime);
		sb_time.setMax(SEEKBAR_MAX_NUM);
		sb_time.setProgress(0);
		Times times = new Times(total);
		tv_cur_time.setText("00:00:00");
		tv_total_time.setText(times.getTime());
		// Starts the once-per-second refresh. The runnable reposts itself, so it runs until
		// onHandleDestroy removes it.
		mHandler.post(mTimeProcessRunnable);
		
	}
	
	public void handSysMessage(String message){
	}

	
	public void setVolume(){
		sb_volume.setProgress(mVolume.getCurVol());

	}
	
	public void onHandleDestroy(){
		 mHandler.removeCallbacks(mTimeProcessRunnable);
	}
	
	/**
	 * The update is posted through mHandler, which runs it on the looper of the thread that built
	 * this object.
	 */
	public void onHandNoCard(final String strNotice){
	 	if (mHandler != null) {
    		mHandler.post(new Runnable(){

				@Override
				public void run() {
					showStatus(strNotice);
				}
	    	});
    	}	
	}
	
	/**
	 * Shows the text, then after 2000 ms mStatusHideRunnable hides it and finishes the activity,
	 * so any status message ends the screen.
	 */
	public void showStatus(String status){
		if (mStatuHandler != null) {
			tv_status.setText(status);
			tv_status.setVisibility(View.VISIBLE);
			mStatuHandler.postDelayed(mStatusHideRunnable, 2000);
		}
	}

	
    private void hideStatus() {
        tv_status.setVisibility(View.GONE);
        activity.finish();
    	activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    Runnable mStatusHideRunnable = new Runnable() {
        public void run() {
        	hideStatus();
        }
    };

	
	public boolean isPause = false;
	public void onDisconnect(){
    	mHandler.post(new Runnable(){

			@Override
			public void run() {
				activity.finish();
		    	activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
    		
    	});
	}

	private class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.iv_back_icon_remoteplayer:
				activity.onBackPressed();
				break;
			case R.id.iv_stop_videoplayer:
				// Stop seeks back to the clip start (scaled by 1000), pauses, and shows the paused
				// icon. isPause stays true, so the next pause-button press resumes.
				PlayAty.jumpPlayBack(PBStartTime * 1000);
				isPause = true;
				PlayAty.pausePBPlay();
				iv_pause_icon.setImageResource(R.drawable.alarm_pause_btn);
				break;
			case R.id.iv_pause_videoplayer:
				// isPause and the icon change only when the PlayAty call returns true, so a failed
				// resume or pause leaves both as they were.
				if(isPause && PlayAty.continuePBPlay()){
					isPause = false;
					iv_pause_icon.setImageResource(R.drawable.alarm_play_btn);

				}else if((!isPause)&& PlayAty.pausePBPlay()){
					isPause = true;
					iv_pause_icon.setImageResource(R.drawable.alarm_pause_btn);
					

				}
			default:
				break;
			}
		}
		
	}

	private class VolumeChange implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The volume is applied only when the drag ends, not on each progress change.
			int process = seekBar.getProgress();			
			mVolume.setCurVol(process);
		}
		
	}
    
    private class TimeChange implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the refresh loop during the drag so its ticks don't move the thumb while the
			// user holds it.
			mHandler.removeCallbacks(mTimeProcessRunnable);
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
       		// Maps progress back to a time in long arithmetic, multiplying before dividing. For
       		// example, start 1000, stop 4600 and progress 50000 give 1000 + 3600*50000/100000 =
       		// 2800.
       		long CurrentPts =  PBStartTime + (PBStopTime - PBStartTime) * seekBar.getProgress() / SEEKBAR_MAX_NUM;
            PlayAty.jumpPlayBack(CurrentPts * 1000);
            mHandler.post(mTimeProcessRunnable);

		}
		
	}

    Runnable mTimeProcessRunnable = new Runnable(){

		@Override
		public void run() {
       		long curTime  = PlayAty.getCurrentPts();
       		boolean isRemotePlay = PlayAty.getRemotePlayStatus();
       		int progress;
       		long time;
       		// With cur 2800 in 1000..4600, the label shows 1800 and the bar gets 1800*100000/3600
       		// = 50000.
       		if(!isRemotePlay){
       			remoteOver += 1;
       			time = (curTime - PBStartTime);
       			progress = (int) time;
       			Log.e("RemoteInter", "time is +" + progress);
       			Times mCurTimes = new Times(progress);
       			tv_cur_time.setText(mCurTimes.getTime());

       			// For a zero-length clip the bar is left alone and the loop is not reposted, which
       			// stops refreshing and avoids dividing by zero.
       			if(PBStopTime - PBStartTime != 0){
       				progress = (int)( (curTime - PBStartTime) * SEEKBAR_MAX_NUM / (PBStopTime - PBStartTime) ) ;
       				sb_time.setProgress(progress);
       				mHandler.postDelayed(mTimeProcessRunnable, 1000);
       			}
       		}else{
   				// Otherwise the bar is pinned to its end and the label to the full clip length.
   				progress = SEEKBAR_MAX_NUM;
   				sb_time.setProgress(progress);
   				time =  PBStopTime - PBStartTime;
       			Log.e("RemoteInter", "time is +" + time);
   				Times mCurTimes = new Times(time);
   				tv_cur_time.setText(mCurTimes.getTime());
   				// keep refreshing only a limited number of times once playback is over
       			if(remoteOver <= 4){
       				mHandler.postDelayed(mTimeProcessRunnable, 1000);
       			}
       		}
		}
    	
    };

}
