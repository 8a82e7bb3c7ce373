/*
 * Runs the control screen for a remote craft: it binds the activity's views, turns stick and tilt
 * input into an eight-byte control frame, and sends that frame over a serial link on a background
 * thread while the device is connected. Stick callbacks from Rudder and tilt values from Sensors
 * write into the static rudderdata array. updateSendData adds the saved trim offsets, clamps each
 * channel and copies it into the static tranData frame with an XOR checksum. One click listener
 * handles the top-bar buttons and the six trim buttons, and trims persist in SharedPreferences.
 * Work from other threads reaches the views through mHandler.
 */
package com.h264.drone.interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.synodex.drone.main.PlayAty;
import com.synodex.drone.main.PlayList;
import com.h264.drone.adapter.Times;
import com.h264.drone.app.Applications;
import com.h264.drone.app.Media;
import com.h264.drone.app.Path;
import com.h264.drone.app.Sensors;
import com.galnovik.multiple.cx32.R;

import java.io.File;

public class PlayInter implements Rudder.OnRudderListener, Sensors.OnSensorValue {
	private final String TAG = "PlayInter";

	/**
	 * Starts at 0, the value of ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so the first flip in
	 * doReverseScreen requests reverse landscape.
	 */
	private int screenOrientation = 0;
	/**
	 * Shared channel values, centred at 128 (index 3 rests at 0), and index 0 is unused. Indices
	 * 1, 2 and 4 reach frame bytes 1, 2 and 4 after trim and clamping, and index 3 is copied as
	 * is. Stick, tilt and click handlers write here, and the sender thread reads the result
	 * through updateSendData.
	 */
	public static int[] rudderdata = new int[5];
	/**
	 * The control frame sent each cycle. Bytes 0 and 7 are fixed and outside the checksum, bytes 1
	 * to 5 carry channels, and byte 6 holds their XOR.
	 */
	public static byte[] tranData = new byte[8];
	private Rudder rudder = null;
	private Activity activity = null;
	private RelativeLayout ly_power_layout = null;
	private ImageView iv_Record_Status = null;
	private TextView tv_Record_Status = null;

	/**
	 * Pixel positions of the three trim balls: left margins for the two landscape bars and a top
	 * margin for the portrait bar. Each starts from a base of screenWidth*122/960, which is 122 px
	 * on a 960-wide screen.
	 */
	private int margin_left_landscape_trim = 0;
	private int margin_right_landscape_trim = 0;
	private int margin_right_portrait_trim = 0;
	/** 微调步进 */
	private int TRIM_OFFSET = 4;
	/** 微调参数  */
	private int trim_left_landscape = 0;
	/**
	 * Trim values counted in TRIM_OFFSET steps from that base. They are stored under flags 1, 2
	 * and 3 and added to the channels in updateSendData.
	 */
	private int trim_right_landscape = 0;
	private int trim_right_portrait = 0;
	/** 控杆微调小球 */
	private ImageView iv_Right_Rudder = null;
	private ImageView iv_Left_Rudder = null;
	private ImageView iv_Right_Portrait_TrimBg = null;
	private LinearLayout layout_Right_Portrait_Trim = null;
	private ImageView iv_Main_Left_Landscape_TrimBall = null;
	private ImageView iv_Main_Right_Landscape_TrimBall = null;
	private ImageView iv_Main_Right_Portrait_TrimBall = null;
	/** 界面按钮 */
	private ImageView iv_Main_Back = null;
	private ImageView iv_Main_Sdcard_Capture = null;
	private ImageView iv_Main_Sdcard_Record = null;
	private ImageView iv_Main_Local_Record = null;
	private ImageView iv_Main_PlayBack = null;
	private ImageView iv_Main_Gravity = null;
	private ImageView iv_Main_Visibility = null;
	private ImageView iv_Main_Speed_Level = null;
	private ImageView iv_Main_Reverse = null;
	private ImageView iv_Main_Left_Landscape_Sub = null;
	private ImageView iv_Main_Left_Landscape_Add = null;
	private ImageView iv_Main_Right_Landscape_Add = null;
	private ImageView iv_Main_Right_Landscape_Sub = null;
	private ImageView iv_Main_Right_Portrait_Add = null;
	private ImageView iv_Main_Right_Portrait_Sub = null;	
	private TextView tv_Device_Status = null;
	/**
	 * Holds the current capture thread so that takePhoto starts no second capture while one is
	 * still running.
	 */
	private Thread mShotThread = null;
	/**
	 * Created without a looper argument, so it binds to the thread that builds this object.
	 * Everything posted here touches views, so construction has to happen on the UI thread.
	 */
	Handler mHandler = new Handler();
	private Media media = null;
	private Sensors mSensors = null;

	/** 录像计时 */
	private long startTime = 0;
	public boolean isRecOn = false;
	/**
	 * Milliseconds of local recording counted only while connected; mRecTimeRunnable adds to it
	 * and a new recording resets it.
	 */
	private long has_rec = 0;
	protected boolean has_remote_rec = false;
	/**
	 * Bit masks tested against SDInfo.state when the SD-card record button is pressed.
	 */
	private final byte FHNPEN_SDCardState_FOUND = 0x01;
	private final byte FHNPEN_SDCardState_LOADED = 0x02;
	private final byte FHNPEN_SDCardState_NORMAL = 0x04;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private Path mPath = null;
	private boolean has_outside_round = false;

	/**
	 * Order matters here: screen size must be known before widget_init does its layout math, and
	 * tranData() comes last to put the frame and sticks at neutral.
	 */
	public PlayInter(Activity act) {
		activity = act;
		
		// Read once; every size and margin below is scaled from a 960-pixel-wide reference.
		DisplayMetrics dmMetrics = act.getResources().getDisplayMetrics();
		screenWidth = dmMetrics.widthPixels;
		screenHeight = dmMetrics.heightPixels;
		media = new Media(act);
		mPath = new Path(act);
		mSensors = new Sensors(act);
		mSensors.setSpeedLevel(0);
		mSensors.setOnSensorValue(this);
		widget_init();
		tranData();
	}

	/**
	 * Builds the neutral frame. Bytes 1 to 5 are zero before checkSum runs, so byte 6 starts as 0,
	 * and the shared channels are reset to centre.
	 */
	private void tranData() {
		tranData[0] = (byte) 0xcc;
		tranData[1] = (byte) 0x00;
		tranData[2] = (byte) 0x00;
		tranData[3] = (byte) 0x00;
		tranData[4] = (byte) 0x00;
		tranData[5] = (byte) 0x00;
		tranData[6] = checkSum();
		tranData[7] = (byte) 0x33;
		rudderdata[1] = 128;
		rudderdata[2] = 128;
		rudderdata[3] = 0;
		rudderdata[4] = 128;
	}

	/**
	 * XOR of bytes 1 to 5. For example, 0x80, 0x80, 0x00, 0x80, 0x00 gives 0x80.
	 */
	private byte checkSum() {
		return (byte) ((tranData[1] ^ tranData[2] ^ tranData[3] ^ tranData[4] ^ tranData[5]) & 0xFF);
	}

	@SuppressWarnings("deprecation")
	private void widget_init() {
		ly_power_layout = (RelativeLayout) activity.findViewById(R.id.ly_power_layout_playaty);
		iv_Record_Status = (ImageView) activity.findViewById(R.id.iv_rec_icon_playaty);
		tv_Device_Status = (TextView) activity.findViewById(R.id.tv_device_status_playaty);
		iv_Main_Left_Landscape_TrimBall = (ImageView) activity.findViewById(R.id.iv_lw63main_left_landscape_trimball);
		iv_Main_Right_Landscape_TrimBall = (ImageView) activity.findViewById(R.id.iv_lw63main_right_landscape_trimball);
		iv_Main_Right_Portrait_TrimBall = (ImageView) activity.findViewById(R.id.iv_lw63main_right_portrait_trimball);
		
		iv_Left_Rudder = (ImageView) activity.findViewById(R.id.iv_left_rudder_playaty);
		iv_Right_Rudder = (ImageView) activity.findViewById(R.id.iv_right_rudder_playaty);
		layout_Right_Portrait_Trim = (LinearLayout) activity.findViewById(R.id.layout_right_portrait_trim);
		iv_Right_Portrait_TrimBg = (ImageView) activity.findViewById(R.id.iv_lw63main_right_portrait_trimbg);
		// Deferred with post until the view has been laid out; before that getHeight would return
		// 0 and so would the step size.
		iv_Right_Portrait_TrimBg.post(new Runnable() {
			
			@Override
			public void run() {
				// The step is the trim bar height split into 50 parts, so a 200-px bar gives 4 px
				// per trim step.
				TRIM_OFFSET = iv_Right_Portrait_TrimBg.getHeight() / 50;
				
				trim_left_landscape = readTrimOffset(1);
				trim_right_landscape = readTrimOffset(2);
				trim_right_portrait = readTrimOffset(3);
				
				// Landscape balls sit right of the base by trim*step, while the portrait ball sits
				// above it, so a positive portrait trim moves the ball up. With width 960, step 4
				// and a stored trim of 3, the left ball lands at 134.
				margin_left_landscape_trim = screenWidth * 122 / 960 + readTrimOffset(1) * TRIM_OFFSET;
				margin_right_landscape_trim = screenWidth * 122 / 960 + readTrimOffset(2) * TRIM_OFFSET;
				margin_right_portrait_trim = screenWidth * 122 / 960 - readTrimOffset(3) * TRIM_OFFSET;
				
				LayoutParams rlps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				rlps.leftMargin = margin_left_landscape_trim;
				rlps.addRule(RelativeLayout.CENTER_VERTICAL);
				iv_Main_Left_Landscape_TrimBall.setLayoutParams(rlps);
				
				LayoutParams rlps1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				rlps1.leftMargin = margin_right_landscape_trim;
				rlps1.addRule(RelativeLayout.CENTER_VERTICAL);
				iv_Main_Right_Landscape_TrimBall.setLayoutParams(rlps1);
				
				LayoutParams rlps2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				rlps2.topMargin = margin_right_portrait_trim;
				rlps2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				iv_Main_Right_Portrait_TrimBall.setLayoutParams(rlps2);
				
			}
		});
		
		
		rudder = (Rudder) activity.findViewById(R.id.v_rudder_playaty);
		rudder.setOnRudderListener(this);
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Each stick image is a square 360/960 of the screen width, for example 720 px on a
		// 1920-px screen, with left margins of 144 and 1040 px. The top margin centres it
		// vertically and then shifts it down by 25 px.
		lp.width = screenWidth * 360 / 960;
		lp.height = screenWidth * 360 / 960;
		lp.leftMargin = screenWidth * 72 / 960;
		lp.topMargin = (screenHeight - lp.height + 50) / 2;
		iv_Left_Rudder.setLayoutParams(lp);
		LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp1.width = screenWidth * 360 / 960;
		lp1.height = screenWidth * 360 / 960;
		lp1.leftMargin = screenWidth * 520 / 960;
		lp1.topMargin = (screenHeight - lp1.height + 50) / 2;
		iv_Right_Rudder.setLayoutParams(lp1);
		
		iv_Main_Back = (ImageView) activity.findViewById(R.id.iv_lw63main_top_back);
		iv_Main_Sdcard_Capture = (ImageView) activity.findViewById(R.id.iv_lw63main_top_sdcard_capture);
		iv_Main_Sdcard_Record = (ImageView) activity.findViewById(R.id.iv_lw63main_top_sdcard_record);
		iv_Main_Local_Record = (ImageView) activity.findViewById(R.id.iv_lw63main_top_local_record);
		iv_Main_PlayBack = (ImageView) activity.findViewById(R.id.iv_lw63main_top_playback);
		iv_Main_Gravity = (ImageView) activity.findViewById(R.id.iv_lw63main_top_gravity);
		iv_Main_Visibility = (ImageView) activity.findViewById(R.id.iv_lw63main_top_visibility);
		iv_Main_Speed_Level = (ImageView) activity.findViewById(R.id.iv_lw63main_top_speed_level);
		iv_Main_Reverse = (ImageView) activity.findViewById(R.id.iv_lw63main_top_reverse);
		
		// Every button gets its own ClickListener instance. The instances hold no state and
		// dispatch on the view id.
		iv_Main_Back.setOnClickListener(new ClickListener());
		iv_Main_Sdcard_Capture.setOnClickListener(new ClickListener());
		iv_Main_Sdcard_Record.setOnClickListener(new ClickListener());
		iv_Main_Local_Record.setOnClickListener(new ClickListener());
		iv_Main_PlayBack.setOnClickListener(new ClickListener());
		iv_Main_Gravity.setOnClickListener(new ClickListener());
		iv_Main_Visibility.setOnClickListener(new ClickListener());
		iv_Main_Speed_Level.setOnClickListener(new ClickListener());
		iv_Main_Reverse.setOnClickListener(new ClickListener());
		
		iv_Main_Left_Landscape_Sub = (ImageView) activity.findViewById(R.id.iv_lw63main_left_landscape_sub);
		iv_Main_Left_Landscape_Add = (ImageView) activity.findViewById(R.id.iv_lw63main_left_landscape_add);
		iv_Main_Right_Landscape_Add = (ImageView) activity.findViewById(R.id.iv_lw63main_right_landscape_add);
		iv_Main_Right_Landscape_Sub = (ImageView) activity.findViewById(R.id.iv_lw63main_right_landscape_sub);
		iv_Main_Right_Portrait_Add = (ImageView) activity.findViewById(R.id.iv_lw63main_right_portrait_add);
		iv_Main_Right_Portrait_Sub = (ImageView) activity.findViewById(R.id.iv_lw63main_right_portrait_sub);
		
		iv_Main_Left_Landscape_Sub.setOnClickListener(new ClickListener());
		iv_Main_Left_Landscape_Add.setOnClickListener(new ClickListener());
		iv_Main_Right_Landscape_Add.setOnClickListener(new ClickListener());
		iv_Main_Right_Landscape_Sub.setOnClickListener(new ClickListener());
		iv_Main_Right_Portrait_Add.setOnClickListener(new ClickListener());
		iv_Main_Right_Portrait_Sub.setOnClickListener(new ClickListener());
		
		// Right-hand mode swaps the two stick images and moves the portrait trim column to the
		// left side, aligned with the top and bottom of the left stick.
		if(Applications.isRightHandMode){
			iv_Left_Rudder.setImageResource(R.drawable.main_fly_rudder_ranger);
			iv_Right_Rudder.setImageResource(R.drawable.main_fly_rudder_power);
			LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			lp2.addRule(RelativeLayout.ALIGN_BOTTOM,iv_Left_Rudder.getId());
			lp2.addRule(RelativeLayout.ALIGN_TOP,iv_Left_Rudder.getId());
			lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layout_Right_Portrait_Trim.setLayoutParams(lp2);
		}
		
		tv_Record_Status = (TextView) activity.findViewById(R.id.tv_rec_time_playaty);
		tv_Record_Status.setVisibility(View.GONE);
		// These global flags are reset each time the screen is built, so the check below always
		// takes the visible branch and speed starts at low.
		Applications.isAllCtrlHide = false;
		Applications.isSensorOn = false;
		Applications.speed_level = Applications.SPEED_LOW;
		
		if (!Applications.isAllCtrlHide) {
			ly_power_layout.setVisibility(View.VISIBLE);
			rudder.setVisibility(View.VISIBLE);
			iv_Main_Visibility.setImageResource(R.drawable.on_icon);
		} else {
			ly_power_layout.setVisibility(View.INVISIBLE);
			rudder.setVisibility(View.INVISIBLE);
			iv_Main_Visibility.setImageResource(R.drawable.off_icon);
		}
	}
	
	/**
	 * Rounds to the nearest pixel. 9 dip at density 1.5 is 13.5, and adding 0.5 before truncation
	 * gives 14.
	 */
	public static int dip2px(Context context, float dipValue){ 
		 final float scale = context.getResources().getDisplayMetrics().density; 
		 return (int)(dipValue * scale + 0.5f); 
 } 
	
	/**
	 * Converts bytes to MiB; 5242880 gives 5.0.
	 */
	private float getMSize(float size) {
		return size / (1024.0f * 1024.0f);
	}

	/**
	 * May be called from any thread, so the status text is set through mHandler.
	 */
	public void onSDPushOut() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				showStatus(activity.getString(R.string.sd_no_found));
			}
		});
	}

	/**
	 * The shutter sound plays on the calling thread. The capture runs on its own thread, and
	 * success, failure or a missing card is reported as a toast through mHandler.
	 */
	private void takePhoto() {
		if ((mShotThread == null) || (!mShotThread.isAlive())) {
			media.playShutter();
			mShotThread = new Thread() {

				public void run() {
					if (Environment.getExternalStorageState()
							.equals(Environment.MEDIA_MOUNTED)) {
						String path = mPath.getPhotoPath();
						if (PlayAty.shot(path, true)) {
							mHandler.post(new showMessage("拍照成功!"));
							updatePhotoToAlbum(path);
						} else {
							mHandler.post(new showMessage("拍照失败!"));
						}
					} else {
						mHandler.post(new showMessage("没有内存卡!"));
					}
				}
			};
			mShotThread.start();
		}
	}

	/**
	 * 拍照完后更新gallery
	 * 
	 * @param path
	 */
	private void updatePhotoToAlbum(String path) {
		// Broadcasts a media-scanner request for the new file so that gallery apps list it.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		final Uri uri = Uri.fromFile(new File(path));
		Log.e("Display Activity", "uri  " + uri.toString());
		intent.setData(uri);
		activity.getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Shows a device event string from any thread by posting it to mHandler.
	 */
	public void onSystemEnvent(final String StrEnvent) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showStatus(StrEnvent);
			}
		});
	}
	
	/**
	 * Kept as one instance so that showStatus can cancel a pending hide with removeCallbacks.
	 */
	Runnable mStatusHideRunnable = new Runnable() {

		@Override
		public void run() {
			hideStatus();
		}
	};

	/**
	 * Cancels any pending hide before rescheduling, so the text stays up until 2 s after the
	 * latest call.
	 */
	public void showStatus(String status) {
		if (mHandler != null) {
			mHandler.removeCallbacks(mStatusHideRunnable);
			tv_Device_Status.setText(status);
			tv_Device_Status.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mStatusHideRunnable, 2000);
		}
	}

	/**
	 * Set when remote recording starts. When the status text next times out, hideStatus shows the
	 * start message once more and restarts the blinking.
	 */
	private boolean needRemoteRecord = false;
	
	/**
	 * Device callback that is moved to the UI thread. Starting only launches the blink loop if it
	 * is not already marked running. Stopping cancels the loop and resets both record icons.
	 */
	public void OnRemoteChange(final boolean remote) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (remote) {
					if (!has_remote_rec){
						mHandler.removeCallbacks(mRemoteRunnable);
						has_remote_rec = true;
						has_icon_show = true;
						mHandler.post(mRemoteRunnable);
					}
					needRemoteRecord = true;
					has_icon_show = true;
					iv_Record_Status.setImageResource(R.drawable.record);
					iv_Main_Sdcard_Record
							.setImageResource(R.drawable.main_sdcard_record_recording);
					showStatus(activity.getString(R.string.start_remote_record));
				} else {
					if (has_remote_rec){
						has_remote_rec = false;
						has_icon_show = true;
						mHandler.removeCallbacks(mRemoteRunnable);
					}
					needRemoteRecord = false;
					iv_Record_Status.setImageResource(R.drawable.record_hide);
					showStatus(activity.getString(R.string.stop_remote_record));					
					has_icon_show = false;
					has_remote_rec = false;
					iv_Main_Sdcard_Record
							.setImageResource(R.drawable.main_sdcard_record_normal);
				}
			}
		});
	}

	/**
	 * One-shot: it clears needRemoteRecord before calling showStatus. The re-shown message
	 * therefore times out into a plain hide and does not start another round.
	 */
	private void hideStatus() {
		tv_Device_Status.setVisibility(View.GONE);
		if (needRemoteRecord) {
			mHandler.removeCallbacks(mRemoteRunnable);
			needRemoteRecord = false;
			showStatus(activity.getString(R.string.start_remote_record));
			iv_Record_Status.setImageResource(R.drawable.record);
			mHandler.post(mRemoteRunnable);
		}
	}

	public void showStatus() {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
				}	
			});
		}
	}
	
	/**
	 * Current blink phase of the record icon, flipped by mRemoteRunnable.
	 */
	protected boolean has_icon_show = false;
	/**
	 * Toggles the record icon every 500 ms, a full blink each second, as long as the device
	 * reports remote recording. When the device stops reporting it, the loop stops rescheduling
	 * itself and leaves the icon hidden.
	 */
	Runnable mRemoteRunnable = new Runnable() {

		public void run() {
			if(PlayAty.getRemoteRecordState()){
				if (has_icon_show) {
					has_icon_show = false;
					iv_Record_Status.setImageResource(R.drawable.record_hide);
				} else {
					has_icon_show = true;
					iv_Record_Status.setImageResource(R.drawable.record);
				}
				mHandler.postDelayed(mRemoteRunnable, 500);
			} else {
				has_icon_show = false;
				iv_Record_Status.setImageResource(R.drawable.record_hide);
			}
		}
	};
	
	/**
	 * Restores the icons from the device's recording state. removeCallbacks before post keeps a
	 * second loop from starting, which would double the blink rate.
	 */
	public void HandlerResume() {
		if (PlayAty.getRemoteRecordState()) {
			has_remote_rec = true;
			has_icon_show = true;
			iv_Record_Status.setImageResource(R.drawable.record);
			iv_Main_Sdcard_Record
					.setImageResource(R.drawable.main_sdcard_record_recording);
			mHandler.removeCallbacks(mRemoteRunnable);
			mHandler.post(mRemoteRunnable);
		} else {
			iv_Record_Status.setImageResource(R.drawable.record_hide);
			has_icon_show = false;
			has_remote_rec = false;
			iv_Main_Sdcard_Record
					.setImageResource(R.drawable.main_sdcard_record_normal);
		}
	}

	/**
	 * Turns off tilt control and ends any local recording. Remote recording on the device is left
	 * running.
	 */
	public void HandlerStop() {
		if (Applications.isSensorOn) {
			Applications.isSensorOn = false;
			mSensors.unregister();
			iv_Main_Gravity.setImageResource(R.drawable.gravitydis);
		}

		if (isRecOn) {
			mHandler.removeCallbacks(mRecTimeRunnable);
			tv_Record_Status.setText("00:00:00");
			tv_Record_Status.setVisibility(View.GONE);
			PlayAty.stopCaptureVideo();
			iv_Main_Local_Record.setImageResource(R.drawable.videodis);
			isRecOn = false;
		}
	}

	/**
	 * Counts only connected time. Each tick adds the time since the last tick, and while
	 * disconnected startTime is only moved forward, so the gap is never counted. With 1000-ms
	 * ticks the total grows by about 1000 per tick and is formatted by Times.
	 */
	Runnable mRecTimeRunnable = new Runnable() {

		public void run() {
			if (PlayAty.getConStatus()) {
				long time = System.currentTimeMillis();
				long now = time - startTime;
				has_rec += now;
				startTime = time;
				Times mTimes = new Times(has_rec);
				String strtime = mTimes.getTime();
				tv_Record_Status.setText(strtime);
			} else {
				startTime = System.currentTimeMillis();
			}
			mHandler.postDelayed(mRecTimeRunnable, 1000);
		}
	};
	
	private Thread mSendData = null;
	/**
	 * Volatile because the UI thread writes it while the sender loop reads it.
	 */
	private volatile boolean isStopSend = false;
	
	public void stopSendData() {
		// Only sets the flag, without joining the thread. The loop exits after its current sleeps,
		// up to about 100 ms later.
		isStopSend = true;
	}

	/**
	 * Starts a sender only if none is alive. After an initial 100-ms wait it loops. While
	 * connected it opens the serial port at 19200 if needed and sends the frame unless controls
	 * are hidden, then sleeps 100 ms in total. While disconnected it closes the port and polls
	 * every 50 ms.
	 */
	public void sendDataThread() {
		if ((mSendData == null) || (!mSendData.isAlive())) {
			// Reset before the thread begins, so a stop that comes right after still stops it.
			isStopSend = false;
			mSendData = new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					while (!isStopSend) {
						if (PlayAty.getConStatus()) {
							if (!PlayAty.getSerialState())
								PlayAty.startSerial(19200);
							// With controls hidden no frame is sent, but the port stays open.
							if (!Applications.isAllCtrlHide) {
								updateSendData();
								PlayAty.sendData(tranData);
								// Logs every frame as hex, about ten times a second.
								String str = byteToHex(tranData);
								Log.e(TAG, "Data:  " + str);
							}
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							if (PlayAty.getSerialState())
								PlayAty.stopSerial();
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			mSendData.start();
		}
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.iv_lw63main_top_back:
				// 返回
				activity.onBackPressed();
				break;
			case R.id.iv_lw63main_top_sdcard_capture:
				// 拍照
				if (PlayAty.getConStatus()) {
					takePhoto();
				} else {
					mHandler.post(new showMessage("请连接设备!"));
				}
				break;
			case R.id.iv_lw63main_top_sdcard_record:
				// SD卡录像/远程录像
				if (PlayAty.getConStatus()) {
					// The toggle follows the device's recording state, not a local flag.
					if (PlayAty.getRemoteRecordState()) {
						mHandler.removeCallbacks(mRemoteRunnable);
						showStatus(activity.getString(R.string.stop_remote_record));
						iv_Record_Status.setImageResource(R.drawable.record_hide);
						needRemoteRecord = false;
						PlayAty.stopRemoteRecord();
					} else {
						// SDInfo is filled by getSDCardInfo. If that returns false, the click does
						// nothing.
						SDInfo mSdInfo = new SDInfo();
						if(PlayAty.getSDCardInfo(mSdInfo)){
							// If the found bit is clear, the card is reported missing. If found
							// but not loaded, loading failed. If found and loaded but not normal,
							// a format starts instead of recording. For example, state 0x03
							// formats and 0x07 records.
							if ((mSdInfo.state & FHNPEN_SDCardState_FOUND) > 0) {
								// Free space is computed only for the log line.
								float size = getMSize(mSdInfo.totalSize - mSdInfo.usedSize);
								Log.e(TAG, "卡存在并且 is " + size);
								if ((mSdInfo.state & FHNPEN_SDCardState_LOADED) <= 0) {
									iv_Main_Sdcard_Record.setImageResource(R.drawable.main_sdcard_record_normal);
									showStatus(activity.getString(R.string.sd_load_failed));
								} else {
									if (((mSdInfo.state & FHNPEN_SDCardState_FOUND) > 0)
											&& ((mSdInfo.state & FHNPEN_SDCardState_LOADED) > 0)
											&& ((mSdInfo.state & FHNPEN_SDCardState_NORMAL) <= 0)) {
										showStatus(activity.getString(R.string.sd_format_start));
										Applications.mWifi.startFormatSD();
									} else {
										showStatus(activity.getString(R.string.start_remote_record));
										iv_Record_Status.setImageResource(R.drawable.record);
										PlayAty.startRemoteRecord();
										mHandler.post(mRemoteRunnable);
									}
								}
							} else {
								iv_Main_Sdcard_Record.setImageResource(R.drawable.main_sdcard_record_normal);
								showStatus(activity.getString(R.string.sd_no_found));
							}
						}
					}
				} else {
					// While disconnected, only the icons are reset. has_remote_rec keeps its
					// value.
					if (has_remote_rec) {
						mHandler.removeCallbacks(mRemoteRunnable);
						iv_Record_Status.setImageResource(R.drawable.record_hide);
						iv_Main_Sdcard_Record.setImageResource(R.drawable.main_sdcard_record_normal);
					}
				}
				break;
			case R.id.iv_lw63main_top_local_record:
				// 本地录像
				boolean connect = PlayAty.getConStatus();
				if (connect) {
					if (!isRecOn) {
						isRecOn = true;
						has_rec = 0;
						iv_Main_Local_Record.setImageResource(R.drawable.videoen);
						String path = mPath.getVideoPath();
						PlayAty.startCaptureVideo(path);
						startTime = System.currentTimeMillis();
						mHandler.post(mRecTimeRunnable);
						tv_Record_Status.setVisibility(View.VISIBLE);
					} else {
						mHandler.removeCallbacks(mRecTimeRunnable);
						tv_Record_Status.setText("00:00:00");
						tv_Record_Status.setVisibility(View.GONE);
						PlayAty.stopCaptureVideo();
						iv_Main_Local_Record.setImageResource(R.drawable.videodis);
						isRecOn = false;
					}
				} else {
					if (isRecOn) {
						tv_Record_Status.setVisibility(View.GONE);
						PlayAty.stopCaptureVideo();
						mHandler.removeCallbacks(mRecTimeRunnable);
						iv_Main_Local_Record.setImageResource(R.drawable.videodis);
						isRecOn = false;
					}
					mHandler.post(new showMessage("请连接设备!"));
				}
				break;
			case R.id.iv_lw63main_top_playback:
				// 回放
				startIntent(PlayList.class);
				break;
			case R.id.iv_lw63main_top_gravity:
				// 体感控制
				Log.e("", "you pressed the sensor button");
				// Turning tilt off re-centres channels 1 and 2. In left-hand mode it also snaps
				// the right stick knob back to its default point, because setValue moved it.
				if (Applications.isSensorOn) {
					Applications.isSensorOn = false;
					mSensors.unregister();
					iv_Main_Gravity.setImageResource(R.drawable.gravitydis);
					rudderdata[1] = 128;
					rudderdata[2] = 128;
					if (!Applications.isRightHandMode) {
						Rudder.p_right.x = Rudder.p_right_default.x;
						Rudder.p_right.y = Rudder.p_right_default.y;
					}
				} else {
					Applications.isSensorOn = true;
					mSensors.register();
					iv_Main_Gravity.setImageResource(R.drawable.gravityen);
				}
				break;
			case R.id.iv_lw63main_top_visibility:
				// 控杆可见性调整
				if (!Applications.isAllCtrlHide) {
					Applications.isAllCtrlHide = true;
					iv_Main_Visibility.setImageResource(R.drawable.off_icon);
					ly_power_layout.setVisibility(View.INVISIBLE);
					rudder.setVisibility(View.INVISIBLE);
				} else {
					Applications.isAllCtrlHide = false;
					iv_Main_Visibility.setImageResource(R.drawable.on_icon);
					ly_power_layout.setVisibility(View.VISIBLE);
					rudder.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.iv_lw63main_top_speed_level:
				// 速度档位
				if (Applications.speed_level == Applications.SPEED_LOW) {
					Applications.speed_level = Applications.SPEED_MID;
					iv_Main_Speed_Level.setImageResource(R.drawable.liu);
				} else if (Applications.speed_level == Applications.SPEED_MID) {
					Applications.speed_level = Applications.SPEED_MAX;
					iv_Main_Speed_Level.setImageResource(R.drawable.bai);
				} else {
					Applications.speed_level = Applications.SPEED_LOW;
					iv_Main_Speed_Level.setImageResource(R.drawable.san);
				}
				rudder.setSpeedLevel(Applications.speed_level);
				break;
			case R.id.iv_lw63main_top_reverse:
				// 屏幕翻转
				doReverseScreen();
				break;
			case R.id.iv_lw63main_left_landscape_sub:
				// With width 960 the base is 122, the lower bound 16 and the upper bound 226. With
				// step 4, repeated presses stop at a margin of 14, which is trim -27.
				if(margin_left_landscape_trim > screenWidth * (20 - 4) / 960){
					margin_left_landscape_trim -= TRIM_OFFSET;
					LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					lp.leftMargin = margin_left_landscape_trim;
					margin_left_landscape_trim = lp.leftMargin;
					iv_Main_Left_Landscape_TrimBall.setLayoutParams(lp);
					
					// Trim is the margin's distance from the base in steps, truncated toward zero.
					// A margin of 118 with step 4 gives (118-122)/4 = -1.
					trim_left_landscape = (margin_left_landscape_trim - screenWidth * (20 + 102) / 960) / TRIM_OFFSET;
					writeTrimOffset(1, trim_left_landscape);
					
					Log.e(TAG, "trim left " + trim_left_landscape + " margin " + margin_left_landscape_trim);
				}
				break;
			case R.id.iv_lw63main_left_landscape_add:
				// Upper limit 226 at width 960. From 122 with step 4 the ball stops at 226, which
				// is trim 26.
				if(margin_left_landscape_trim < screenWidth * (20 + 206) / 960){
					margin_left_landscape_trim += TRIM_OFFSET;
					LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					lp.leftMargin = margin_left_landscape_trim;
					margin_left_landscape_trim = lp.leftMargin;
					iv_Main_Left_Landscape_TrimBall.setLayoutParams(lp);
					
					trim_left_landscape = (margin_left_landscape_trim - screenWidth * (20 + 102) / 960) / TRIM_OFFSET;
					writeTrimOffset(1, trim_left_landscape);

					Log.e(TAG, "trim left " + trim_left_landscape + " margin " + margin_left_landscape_trim);
				}
				break;
			case R.id.iv_lw63main_right_landscape_sub:
				// Same bounds and formula as the left bar, stored under flag 2.
				if(margin_right_landscape_trim > screenWidth * (20 - 4) / 960){
					margin_right_landscape_trim -= TRIM_OFFSET;
					LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					lp.leftMargin = margin_right_landscape_trim;
					margin_right_landscape_trim = lp.leftMargin;
					iv_Main_Right_Landscape_TrimBall.setLayoutParams(lp);
					
					trim_right_landscape = (margin_right_landscape_trim - screenWidth * (20 + 102) / 960) / TRIM_OFFSET;
					writeTrimOffset(2, trim_right_landscape);

					Log.e(TAG, "trim right " + trim_right_landscape + " margin " + margin_right_landscape_trim);
				}
				break;
			case R.id.iv_lw63main_right_landscape_add:
				// Upper limit 226 at width 960, stored under flag 2.
				if(margin_right_landscape_trim < screenWidth * (20 + 206) / 960){
					margin_right_landscape_trim += TRIM_OFFSET;
					LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					lp.leftMargin = margin_right_landscape_trim;
					margin_right_landscape_trim = lp.leftMargin;
					iv_Main_Right_Landscape_TrimBall.setLayoutParams(lp);
					
					trim_right_landscape = (margin_right_landscape_trim - screenWidth * (20 + 102) / 960) / TRIM_OFFSET;
					writeTrimOffset(2, trim_right_landscape);

					Log.e(TAG, "trim right " + trim_right_landscape + " margin " + margin_right_landscape_trim);
				}
				break;
			// Add lowers the top margin, moving the ball up and raising the trim. With width 960
			// and step 4 it stops at a margin of 14, which is trim 27.
			case R.id.iv_lw63main_right_portrait_add:
				if(margin_right_portrait_trim > screenWidth * (20 - 4) / 960){
					margin_right_portrait_trim -= TRIM_OFFSET;
					LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					lp.topMargin = margin_right_portrait_trim;
					margin_right_portrait_trim = lp.topMargin;
					iv_Main_Right_Portrait_TrimBall.setLayoutParams(lp);

					// The sign is reversed from the landscape bars. A margin of 118 gives
					// (122-118)/4 = 1.
					trim_right_portrait = (screenWidth * (20 + 102) / 960 - margin_right_portrait_trim) / TRIM_OFFSET;
					writeTrimOffset(3, trim_right_portrait);

					Log.e(TAG, "trim portrait " + trim_right_portrait + " margin " + margin_right_portrait_trim);
				}
				break;
			case R.id.iv_lw63main_right_portrait_sub:
				// The upper limit here is 228 at width 960. From 122 with step 4 the ball stops at
				// 230, which is trim -27.
				if(margin_right_portrait_trim < screenWidth * (20 + 208) / 960){
					margin_right_portrait_trim += TRIM_OFFSET;
					LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					lp.topMargin = margin_right_portrait_trim;
					margin_right_portrait_trim = lp.topMargin;
					iv_Main_Right_Portrait_TrimBall.setLayoutParams(lp);

					trim_right_portrait = (screenWidth * (20 + 102) / 960 - margin_right_portrait_trim) / TRIM_OFFSET;
					writeTrimOffset(3, trim_right_portrait);

					Log.e(TAG, "trim portrait " + trim_right_portrait + " margin " + margin_right_portrait_trim);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A Runnable that shows a short toast, so threads other than the UI thread can post messages
	 * through mHandler.
	 */
	private class showMessage implements Runnable {
		String title = "";

		public showMessage(String t) {
			title = t;
		}

		@Override
		public void run() {
			Toast.makeText(activity, title, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Flips between landscape and reverse landscape on each call. The orientation is tracked
	 * locally, not read back from the activity.
	 */
	private void doReverseScreen() {
		// 系统版本低于9时提示不支持
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("").setMessage("该版本不支持此功能!")
					.setPositiveButton(android.R.string.ok, null);
			builder.show();
		} else {
			// Reverse landscape needs API 9.
			if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			activity.setRequestedOrientation(screenOrientation);
		}
	}

	/**
	 * Masks with 0xFF so negative bytes print as two digits: (byte)0xcc would otherwise give
	 * ffffffcc. Every byte is followed by a space, so {0xcc, 0x08} becomes "cc 08 ".
	 */
	public static String byteToHex(byte b[]) {
		String str = "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			str = Integer.toHexString(b[i] & 0xFF);
			if (str.length() == 1)
				str = '0' + str;
			str += " ";
			sb.append(str);
		}
		return sb.toString();
	}

	public void startIntent(Class<?> cls) {
		// Finishes the current screen first, so returning from the new one does not come back
		// here.
		activity.finish();
		Intent intent = new Intent();
		intent.setClass(activity, cls);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	private void updateSendData() {
		// Yaw-like channel index 4 takes twice the left landscape trim. Negative sums become 1 and
		// sums of 255 or more become 255, so an exact 0 passes through unchanged.
		int turn = rudderdata[4] + trim_left_landscape * 2;
		if (turn < 0) {
			turn = 1;
		} else if (turn >= 255) {
			turn = 255;
		}
		
		int ail = 0;
		int ele = 0;

		// Trim weight grows with the speed level: x1, x3/2 and x2. At mid speed, a trim of 10 on
		// 128 gives 143, and a trim of -3 gives 128-4, since -9/2 truncates to -4. For any other
		// level both values stay 0.
		switch (Applications.speed_level) {
			case Applications.SPEED_LOW:
				ail = rudderdata[1] + trim_right_landscape * 1;
				ele = rudderdata[2] + trim_right_portrait * 1;
				break;
			case Applications.SPEED_MID:
				ail = rudderdata[1] + trim_right_landscape * 3 / 2;
				ele = rudderdata[2] + trim_right_portrait * 3 / 2;
				break;
			case Applications.SPEED_MAX:
				ail = rudderdata[1] + trim_right_landscape * 2;
				ele = rudderdata[2] + trim_right_portrait * 2;
				break;
			default:
				break;
		}

		if (ail < 0) {
			ail = 1;
		} else if (ail >= 255) {
			ail = 255;
		}

		if (ele < 0) {
			ele = 1;
		} else if (ele >= 255) {
			ele = 255;
		}

		tranData[1] = (byte) ail;
		tranData[2] = (byte) ele;
		// Channel 3 is copied without trim or clamping; byte 5 is not written here.
		tranData[3] = (byte) rudderdata[3];
		tranData[4] = (byte) turn;
		// Recomputed after bytes 1 to 4 change, so byte 6 always matches the frame written by this
		// method.
		tranData[6] = checkSum();
	}

	@Override
	public void OnLeftRudder(int x, int y) {
		if (Applications.isRightHandMode) {
			if (Applications.isSensorOn) {
				rudderdata[4] = x;
			} else {
				rudderdata[2] = y;
				rudderdata[4] = x;
			}
		} else {
			rudderdata[3] = y;
			rudderdata[4] = x;
		}
	}

	@Override
	public void OnRightRudder(int x, int y, boolean isHighSpeed) {
		if (Applications.isRightHandMode) {
			if (Applications.isSensorOn) {
				rudderdata[3] = y;
			} else {
				rudderdata[1] = x;
				rudderdata[3] = y;
			}
		} else {
			rudderdata[1] = x;
			rudderdata[2] = y;
		}
		
		if (Applications.isFlip == 1 && !has_outside_round && isHighSpeed) {
			has_outside_round = true;
		}
	}
	
	@Override
	public void setValue(int x, int y) {
		int ail = 0;
		int ele = 0;

		switch (Applications.speed_level) {
			case Applications.SPEED_LOW:
				ail = x * 40 / 60;
				ele = y * 40 / 60;
				break;
			case Applications.SPEED_MID:
				ail = x * 60 / 60;
				ele = y * 60 / 60;
				break;
			case Applications.SPEED_MAX:
				ail = x * 127 / 60;
				ele = y * 127 / 60;
				break;
			default:
				break;
		}
		ail += 128;
		ele = 128 - ele;

		rudderdata[1] = ail;
		rudderdata[2] = ele;
		Log.e(TAG, "leftAndRight " + ail + " frontAndBack " + ele);
		// 左手
		if (!Applications.isRightHandMode) {
			// Mirrors the tilt on the right stick knob. The offset is x*125/60 scaled to screen
			// width, 125 px for x = 60 on a 960-wide screen.
			int xl = Rudder.p_right_default.x
					+ x * 125 * screenWidth / 960 / 60;
			int yl = Rudder.p_right_default.y
					+ y * 125 * screenWidth / 960 / 60;
			// Once the distance reaches 115*w/960, 115 px at width 960, the knob position comes
			// from Util.getPoint with that radius instead of the raw offset.
			if (Util.getLineLength(xl, yl, Rudder.p_right_default.x,
					Rudder.p_right_default.y) >= 115 * screenWidth / 960) {
				Rudder.p_right = Util.getPoint(xl, yl,
						Rudder.p_right_default.x, Rudder.p_right_default.y,
						115 * screenWidth / 960);
			} else {
				Rudder.p_right.x = xl;
				Rudder.p_right.y = yl;
			}
		}
	}

	@Override
	public void OnRightRudderUp() {
	}

	/**
	 * Each flag has its own preferences file, whose key is the same as the file name, for example
	 * trim_offset1. A trim never written reads as 0.
	 */
	public int readTrimOffset(int flag){
		String name = "trim_offset" + Integer.toString(flag);
		SharedPreferences sp = activity.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		return sp.getInt(name, 0);
	}
	
	public void writeTrimOffset(int flag, int trim){
		// Trims are saved only when auto-save is on. Otherwise a change lasts only until the
		// screen is rebuilt. commit writes synchronously on the calling thread.
		if (Applications.isParamsAutoSave){
			String name = "trim_offset" + Integer.toString(flag);
			SharedPreferences sp = activity.getSharedPreferences(name,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt(name, trim);
			edit.commit();
		}
	}

}
