/*
 * Runs a flight-control screen. It sizes two stick images from the screen width, restores three
 * saved trim values into FlyCtrl static fields, and turns stick, tilt-sensor and button input into
 * entries of FlyCtrl.rudderdata and FlyCtrl.serialdata while the GalnovikLib and FlyCtrl threads
 * run. Those background parts reach the views only through the handler, whose message codes drive
 * the progress bar, the record icon, capture toasts and a repeating 500 ms timer. Mode flags
 * shared with other code live in static fields of Applications, FlyCtrl and Rudder. onStop
 * finishes the activity and stops all of it.
 */
package com.galnovik.multiple.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.h264.drone.app.Applications;
import com.h264.drone.app.Media;
import com.h264.drone.app.Sensors;
import com.h264.drone.interfaces.Rudder;
import com.h264.drone.interfaces.Util;
import com.galnovik.lib.FlyCtrl;
import com.galnovik.lib.GalnovikLib;
import com.galnovik.multiple.cx32.R;
import com.galnovik.multiple.lw93.MySurfaceView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Gets stick callbacks from the Rudder view and tilt values from Sensors through the two
 * implemented interfaces, and writes them into shared FlyCtrl arrays.
 */
@SuppressWarnings({ "deprecation", "unused" })
public class LW93MainActivity extends Activity implements
		Rudder.OnRudderListener, Sensors.OnSensorValue {
	private static final String TAG = "LW93Main";
	private Media media;
	private MySurfaceView mySurfaceView;
	private ImageView iv_Main_Background;
	private ImageView iv_Main_Back, iv_Main_Sdcard_Capture,
			iv_Main_Sdcard_Record, iv_Main_PlayBack, iv_Main_Gravity,
			iv_Main_Visibility, iv_Main_Speed_Level, iv_Main_Reverse,
			iv_Main_FlyUp, iv_Main_FlyDown;

	// 左摇杆、右摇杆
	private ImageView iv_Left_Rudder, iv_Right_Rudder;
	// 摇杆微调、微调条
	private ImageView iv_Main_Left_Landscape_Sub,
			iv_Main_Left_Landscape_Add, iv_Main_Right_Landscape_Sub,
			iv_Main_Right_Landscape_Add, iv_Main_Left_Landscape_TrimBall,
			iv_Main_Right_Landscape_TrimBall;
	private ImageView iv_Main_Right_Portrait_Sub,iv_Main_Right_Portrait_Add,iv_Main_Right_Portrait_TrimBall;
	private ImageView iv_Right_Portrait_TrimBg;
	private LinearLayout layout_Right_Portrait_Trim;
	// Trim-ball margins in pixels. The centre sits at screenWidth*122/960. A landscape trim is
	// (margin - centre)/TRIM_OFFSET and the portrait trim is (centre - margin)/TRIM_OFFSET.
	private int margin_left_landscape_trim = 0;
	private int margin_right_landscape_trim = 0;
	private int margin_right_portrait_trim = 0;
	// Pixels per trim step. The 4 holds only until the posted layout runnable replaces it with the
	// trim background height / 50.
	private int TRIM_OFFSET = 4;

	private RelativeLayout layout_Main_All_Ctrl;
	// Starts at 0, the value of SCREEN_ORIENTATION_LANDSCAPE, so the first reverse press selects
	// reverse landscape.
	private int screenOrientation = 0;

	private GalnovikLib mGalnovikLib;
	private FlyCtrl mFlyCtrl;
	private Rudder rudder = null;
	private FrameLayout layout_Progressbar;
	private Timer showTimer;
	private ShowTimerTask showTimerTask;
	private Sensors sensors;

	// Pixel size from the display metrics. Layout positions scale as screenWidth/960 of a 960-wide
	// design.
	private int screenWidth, screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_lw93main);
		// Metrics are read before widget_init because its stick and trim math uses screenWidth and
		// screenHeight.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		widget_init();
		media = new Media(this);
		// The handler field is set up at construction, so it already exists here and the command
		// thread can post result codes to it.
		mGalnovikLib = new GalnovikLib(handler);
		mGalnovikLib.startCMDThread();
		mFlyCtrl = new FlyCtrl();
		mFlyCtrl.startSendDataThread();

		mySurfaceView = (MySurfaceView) findViewById(R.id.mySurfaceView);
		// The surface view reports to the same handler, for example code 1 to hide the progress
		// bar and the background image.
		mySurfaceView.setHandler(handler);
		// startShowTimer schedules on this timer. onStop cancels it, and a cancelled
		// java.util.Timer accepts no further tasks.
		showTimer = new Timer();
	}

	
	// Finds and wires every control, sizes the sticks, restores trim once layout is done, applies
	// right-hand mode and resets the shared mode flags.
	@SuppressWarnings("deprecation")
	private void widget_init() {
		layout_Progressbar = (FrameLayout) findViewById(R.id.layout_progressbar);
		layout_Main_All_Ctrl = (RelativeLayout) findViewById(R.id.layout_lw93main_all_ctrl);
		layout_Right_Portrait_Trim = (LinearLayout) findViewById(R.id.layout_lw93main_right_portrait_trim);
		iv_Right_Portrait_TrimBg = (ImageView) findViewById(R.id.iv_lw93main_right_portrait_trimbg);
		rudder = (Rudder) findViewById(R.id.rudder_lw93main);
		rudder.setOnRudderListener(this);
		sensors = new Sensors(this);
		sensors.setOnSensorValue(this);
		iv_Main_Background = (ImageView) findViewById(R.id.iv_lw93main_background);
		// 上方按钮
		iv_Main_Back = (ImageView) findViewById(R.id.iv_lw93main_top_back);
		iv_Main_Sdcard_Capture = (ImageView) findViewById(R.id.iv_lw93main_top_sdcard_capture);
		iv_Main_Sdcard_Record = (ImageView) findViewById(R.id.iv_lw93main_top_sdcard_record);
		iv_Main_PlayBack = (ImageView) findViewById(R.id.iv_lw93main_top_playback);
		iv_Main_Gravity = (ImageView) findViewById(R.id.iv_lw93main_top_gravity);
		iv_Main_Visibility = (ImageView) findViewById(R.id.iv_lw93main_top_visibility);
		iv_Main_Speed_Level = (ImageView) findViewById(R.id.iv_lw93main_top_speed_level);
		iv_Main_Reverse = (ImageView) findViewById(R.id.iv_lw93main_top_reverse);
		iv_Main_FlyUp = (ImageView) findViewById(R.id.iv_lw93main_fly_up);
		iv_Main_FlyDown = (ImageView) findViewById(R.id.iv_lw93main_fly_down);

		iv_Main_Back.setOnClickListener(listener);
		iv_Main_Sdcard_Capture.setOnClickListener(listener);
		iv_Main_Sdcard_Record.setOnClickListener(listener);
		iv_Main_PlayBack.setOnClickListener(listener);
		iv_Main_Gravity.setOnClickListener(listener);
		iv_Main_Visibility.setOnClickListener(listener);
		iv_Main_Speed_Level.setOnClickListener(listener);
		iv_Main_Reverse.setOnClickListener(listener);
		iv_Main_FlyUp.setOnClickListener(listener);
		iv_Main_FlyDown.setOnClickListener(listener);

		// 摇杆初始化
		iv_Left_Rudder = (ImageView) findViewById(R.id.iv_lw93main_left_rudder);
		iv_Right_Rudder = (ImageView) findViewById(R.id.iv_lw93main_right_rudder);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Each stick is a square 360/960 of the screen width. On a 960x540 screen it is 360 px,
		// and the top margin is (540 - 360 + 50) / 2 = 115.
		lp.width = screenWidth * 360 / 960;
		lp.height = screenWidth * 360 / 960;
		lp.leftMargin = screenWidth * 72 / 960;
		lp.topMargin = (screenHeight - lp.height + 50) / 2;
		iv_Left_Rudder.setLayoutParams(lp);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.width = screenWidth * 360 / 960;
		lp1.height = screenWidth * 360 / 960;
		// The right stick starts at 520/960 of the width, so on a 960 px screen it spans 520 to
		// 880.
		lp1.leftMargin = screenWidth * 520 / 960;
		lp1.topMargin = (screenHeight - lp1.height + 50) / 2;
		iv_Right_Rudder.setLayoutParams(lp1);

		// 微调初始化
		iv_Main_Left_Landscape_Sub = (ImageView) findViewById(R.id.iv_lw93main_left_landscape_sub);
		iv_Main_Left_Landscape_Add = (ImageView) findViewById(R.id.iv_lw93main_left_landscape_add);
		iv_Main_Left_Landscape_TrimBall = (ImageView) findViewById(R.id.iv_lw93main_left_landscape_trimball);
		iv_Main_Right_Landscape_Sub = (ImageView) findViewById(R.id.iv_lw93main_right_landscape_sub);
		iv_Main_Right_Landscape_Add = (ImageView) findViewById(R.id.iv_lw93main_right_landscape_add);
		iv_Main_Right_Landscape_TrimBall = (ImageView) findViewById(R.id.iv_lw93main_right_landscape_trimball);
		iv_Main_Right_Portrait_Sub = (ImageView)findViewById(R.id.iv_lw93main_right_portrait_sub);
		iv_Main_Right_Portrait_Add = (ImageView) findViewById(R.id.iv_lw93main_right_portrait_add);
		iv_Main_Right_Portrait_TrimBall = (ImageView) findViewById(R.id.iv_lw93main_right_portrait_trimball);
		iv_Main_Left_Landscape_Sub.setOnClickListener(listener);
		iv_Main_Left_Landscape_Add.setOnClickListener(listener);
		iv_Main_Right_Landscape_Sub.setOnClickListener(listener);
		iv_Main_Right_Landscape_Add.setOnClickListener(listener);
		iv_Main_Right_Portrait_Sub.setOnClickListener(listener);
		iv_Main_Right_Portrait_Add.setOnClickListener(listener);

		// Posting defers this until the trim background has been laid out; read earlier, getHeight
		// would return 0 and so would TRIM_OFFSET.
		iv_Right_Portrait_TrimBg.post(new Runnable() {
			public void run() {
				// For example, a 200 px trim bar gives 4 px per trim step.
				TRIM_OFFSET = iv_Right_Portrait_TrimBg.getHeight() / 50;//微调条长度除以50
				// Keys 1, 2 and 3 stand for left landscape, right landscape and right portrait
				// trim. Unsaved keys read as 0.
				FlyCtrl.trim_left_landscape = readTrimOffset(1);
				FlyCtrl.trim_right_landscape = readTrimOffset(2);
				FlyCtrl.trim_right_portrait = readTrimOffset(3);
				// With width 960, a saved trim of 3 and 4 px per step, the landscape margins
				// become 122 + 12 = 134 and the portrait margin 122 - 12 = 110, so a positive
				// portrait trim raises the ball.
				margin_left_landscape_trim = screenWidth * 122 / 960 + readTrimOffset(1) * TRIM_OFFSET;
				margin_right_landscape_trim = screenWidth * 122 / 960 + readTrimOffset(2) * TRIM_OFFSET;
				margin_right_portrait_trim = screenWidth * 122 / 960 - readTrimOffset(3) * TRIM_OFFSET;
				FrameLayout.LayoutParams rlps = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				rlps.leftMargin = margin_left_landscape_trim;
				iv_Main_Left_Landscape_TrimBall.setLayoutParams(rlps);
				FrameLayout.LayoutParams rlps1 = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				rlps1.leftMargin = margin_right_landscape_trim;
				iv_Main_Right_Landscape_TrimBall.setLayoutParams(rlps1);
				FrameLayout.LayoutParams rlps2 = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rlps2.topMargin = margin_right_portrait_trim;
				iv_Main_Right_Portrait_TrimBall.setLayoutParams(rlps2);
			}
		});

		// 左右手调换
		if (Applications.isRightHandMode) {
			// Right-hand mode swaps the two stick images and moves the portrait trim strip to the
			// left edge, aligned with the left stick's top and bottom.
			iv_Left_Rudder.setImageResource(R.drawable.main_fly_rudder_ranger);
			iv_Right_Rudder.setImageResource(R.drawable.main_fly_rudder_power);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp2.addRule(RelativeLayout.ALIGN_BOTTOM,iv_Left_Rudder.getId());
			lp2.addRule(RelativeLayout.ALIGN_TOP, iv_Left_Rudder.getId());
			lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layout_Right_Portrait_Trim.setLayoutParams(lp2);
		}

		// These statics are reset on every creation, so each visit starts with controls shown,
		// sensor off and low speed.
		Applications.isAllCtrlHide = false;
		// 体感默认关闭
		Applications.isSensorOn = false;
		// 初始化变换上记速度变量
		Applications.speed_level = Applications.SPEED_LOW;

		// The flag was cleared just above, so the visible branch is the one taken here.
		if (!Applications.isAllCtrlHide) {
			layout_Main_All_Ctrl.setVisibility(View.VISIBLE);
			rudder.setVisibility(View.VISIBLE);
			iv_Main_Visibility.setImageResource(R.drawable.on_icon);
		} else {
			layout_Main_All_Ctrl.setVisibility(View.INVISIBLE);
			rudder.setVisibility(View.INVISIBLE);
			iv_Main_Visibility.setImageResource(R.drawable.off_icon);
		}
	}

	// INVISIBLE hides the overlay but keeps its space in the layout.
	private void showProgressbar(boolean state) {
		if (state) {
			layout_Progressbar.setVisibility(View.VISIBLE);
		} else {
			layout_Progressbar.setVisibility(View.INVISIBLE);
		}
	}

	// Handler所有的控件操作代码都写在这，可以避免线程安全方面的问题
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(new Callback() {
		// Runs on the thread that built the activity, so the codes below may touch views. 0 and 1
		// show or hide the progress bar, 2 is a timer tick, 17 starts the timer, and 52 to 56
		// cover recording and capture. Returning false leaves the message to Handler's own
		// handleMessage as well.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 准备按钮与进程条
				showProgressbar(true);
				break;
			case 1:
				showProgressbar(false);
				iv_Main_Background.setVisibility(View.GONE);
				break;
			case 2:
				setTime();
				break;
			case 17:
				startShowTimer();
				break;
			case 54:// 录制状态
				// A positive status shows the recording icon. Zero or less resets the icon and
				// toasts that no card was found.
				if (GalnovikLib.getSdcardStatus() > 0)
					iv_Main_Sdcard_Record
							.setImageResource(R.drawable.main_sdcard_record_recording);
				else {
					iv_Main_Sdcard_Record
							.setImageResource(R.drawable.main_sdcard_record_normal);
					Toast.makeText(
							LW93MainActivity.this,
							getString(R.string.str_lw93main_record_not_findcard),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 55:
				Toast.makeText(LW93MainActivity.this,
						getString(R.string.str_lw93main_cancel_recordplan),
						Toast.LENGTH_SHORT).show();
				iv_Main_Sdcard_Record
						.setImageResource(R.drawable.main_sdcard_record_normal);
				break;
			case 53:// 开启录制失败
				Toast.makeText(LW93MainActivity.this,
						getString(R.string.str_lw93main_start_record_fail),
						Toast.LENGTH_SHORT).show();
				iv_Main_Sdcard_Record
						.setImageResource(R.drawable.main_sdcard_record_normal);
				break;
			case 56:// 拍照结果
				// A null obj marks a failed capture. Otherwise its string is the saved file path,
				// shown in the toast and handed to the media scanner.
				if (msg.obj == null) {
					Toast.makeText(
							LW93MainActivity.this,
							getString(R.string.str_lw93main_capture_fail),
							Toast.LENGTH_SHORT).show();
				} else {
					String file_name = msg.obj.toString();
					Toast.makeText(
							LW93MainActivity.this,
							getString(R.string.str_lw93main_capture_success)
									+ file_name, Toast.LENGTH_SHORT).show();
					updatePhotoToAlbum(file_name);
				}
				break;
			case 52:
				GalnovikLib.getSdcardStatus();
				break;

			default:
				break;
			}
			return false;
		}
	});

	// Toggles between landscape and reverse landscape on API 9 and later. Older systems get only a
	// dialog and keep their orientation.
	private void doReverseScreen() {
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			setRequestedOrientation(screenOrientation);
		} else {
			builder = new AlertDialog.Builder(this);
			builder.setTitle("").setMessage("该版本不支持此功能!")
					.setPositiveButton(android.R.string.ok, null);
			builder.show();
		}
	}

	// 拍照完成后更新相册显示这个图片
	private void updatePhotoToAlbum(String path) {
		// The media-scanner broadcast makes the gallery index the new photo without a rescan of
		// storage.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		final Uri uri = Uri.fromFile(new File(path));
		Log.e("Display Activity", "uri  " + uri.toString());
		intent.setData(uri);
		getApplicationContext().sendBroadcast(intent);
	}

	// The activity finishes itself when stopped, so it is rebuilt from scratch on return. The
	// sensor, video, both library threads and the show timer are stopped here.
	@Override
	protected void onStop() {
		super.onStop();
		finish();
		// Unregistering only when the flag is set keeps sensor registration and the flag in step,
		// and the icon is reset with them.
		if (Applications.isSensorOn) {
			Applications.isSensorOn = false;
			iv_Main_Gravity.setImageResource(R.drawable.gravitydis);
			sensors.unregister();
		}
		mySurfaceView.stop();
		mGalnovikLib.stopThread();
		mFlyCtrl.stopSendDataThread();
		showTimer.cancel();
		// A start posted before the video stopped would find the timer cancelled.
		handler.removeMessages(17);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	// One listener serves every button and dispatches on the view id.
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_lw93main_top_back:
				// startIntent stops the command thread and the video before opening the next
				// screen.
				startIntent(LW93MainActivity.this, HomeActivity.class);
				break;
			case R.id.iv_lw93main_top_sdcard_capture: // 拍照
				media.playShutter();
				// Only a static flag is raised here. No capture call is made on the UI thread.
				GalnovikLib.isNeedTakePhoto = true;
				break;
			case R.id.iv_lw93main_top_sdcard_record: // 录像
				GalnovikLib.isNeedTakeRecord = true;
				break;
			case R.id.iv_lw93main_top_playback: // 回放
				startIntent(LW93MainActivity.this, VideoSelectActivity.class);
				break;
			case R.id.iv_lw93main_top_gravity: // 重力感应
				Log.e("", "you pressed the sensor button");
				if (Applications.isSensorOn) {
					Applications.isSensorOn = false;
					sensors.unregister();
					iv_Main_Gravity.setImageResource(R.drawable.gravitydis);
					// Turning tilt off centres both channels at 128. In left-hand mode the drawn
					// right stick, which setValue had been moving, also snaps back to its default
					// point.
					FlyCtrl.rudderdata[1] = 128;
					FlyCtrl.rudderdata[2] = 128;
					if (!Applications.isRightHandMode) {
						Rudder.p_right.x = Rudder.p_right_default.x;
						Rudder.p_right.y = Rudder.p_right_default.y;
					}
				} else {
					Applications.isSensorOn = true;
					sensors.register();
					iv_Main_Gravity.setImageResource(R.drawable.gravityen);
				}
				break;
			case R.id.iv_lw93main_top_visibility:
				if (!Applications.isAllCtrlHide) {
					layout_Main_All_Ctrl.setVisibility(View.INVISIBLE);
					iv_Main_FlyDown.setVisibility(ImageView.INVISIBLE);
					iv_Main_FlyUp.setVisibility(ImageView.INVISIBLE);
					iv_Main_Visibility.setImageResource(R.drawable.off_icon);
					rudder.setVisibility(View.INVISIBLE);
					Applications.isAllCtrlHide = true;
				} else {
					layout_Main_All_Ctrl.setVisibility(View.VISIBLE);
					iv_Main_FlyDown.setVisibility(ImageView.VISIBLE);
					iv_Main_FlyUp.setVisibility(ImageView.VISIBLE);
					iv_Main_Visibility.setImageResource(R.drawable.on_icon);
					rudder.setVisibility(View.VISIBLE);
					Applications.isAllCtrlHide = false;
					// 摇杆回中，油门置中值
					if (Applications.isRightHandMode) {
						Rudder.p_right.x = Rudder.p_right_default.x;
						Rudder.p_right.y = Rudder.p_right_default.y;
						FlyCtrl.rudderdata[3] = 128;
					} else {
						Rudder.p_left.x = Rudder.p_left_default.x;
						Rudder.p_left.y = Rudder.p_left_default.y;
						FlyCtrl.rudderdata[3] = 128;
					}
				}
				break;
			case R.id.iv_lw93main_top_speed_level: // 速度的切换
				// Cycles LOW to MID to MAX and back to LOW. Any other value also goes to LOW. The
				// rudder is told the new level so its output scale matches.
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
			case R.id.iv_lw93main_top_reverse: // 屏幕翻转
				doReverseScreen();
				break;
			case R.id.iv_lw93main_fly_up:
				// Toggles bit 0 of serialdata[5]. Two presses take it from 0 to 1 and back to 0,
				// leaving the other bits as they were.
				if((FlyCtrl.serialdata[5]&1)>0)
				{
					FlyCtrl.serialdata[5] &= ~1;
				} else {
					FlyCtrl.serialdata[5] |= 1;
				}
				break;
			case R.id.iv_lw93main_fly_down:
				// Same toggle on bit 1, value 2, of serialdata[5].
				if((FlyCtrl.serialdata[5]&2)>0)
				{
					FlyCtrl.serialdata[5] &= ~2;
				} else {
					FlyCtrl.serialdata[5] |= 2;
				}
				break;
			case R.id.iv_lw93main_left_landscape_sub:
				// The ball moves while the margin is above 16/960 of the width. On a 960 px screen
				// with 4 px steps it goes 122, 118 and so on down to 14, giving trims from 0 to
				// -27. The add case stops at 226, which is +26.
				if (margin_left_landscape_trim > screenWidth * 16 / 960) {
					margin_left_landscape_trim -= TRIM_OFFSET;
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					lp.leftMargin = margin_left_landscape_trim;
					margin_left_landscape_trim = lp.leftMargin;
					iv_Main_Left_Landscape_TrimBall.setLayoutParams(lp);
					// Java integer division truncates, so margin 118 with centre 122 and step 4
					// gives (118 - 122) / 4 = -1. A zero trim plays playBtnAO and any other value
					// plays playBtnTurn.
					FlyCtrl.trim_left_landscape = (margin_left_landscape_trim-screenWidth * 122 / 960)/TRIM_OFFSET;
					writeTrimOffset(1, FlyCtrl.trim_left_landscape);
					if (FlyCtrl.trim_left_landscape == 0) {
						media.playBtnAO();
					} else {
						media.playBtnTurn();
					}
					Log.e(TAG, "trim left " + FlyCtrl.trim_left_landscape + " margin " + margin_left_landscape_trim);
				}
				break;
			case R.id.iv_lw93main_left_landscape_add:
				if (margin_left_landscape_trim < screenWidth * 226 / 960) {
					margin_left_landscape_trim += TRIM_OFFSET;
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					lp.leftMargin = margin_left_landscape_trim;
					margin_left_landscape_trim = lp.leftMargin;
					iv_Main_Left_Landscape_TrimBall.setLayoutParams(lp);
					FlyCtrl.trim_left_landscape = (margin_left_landscape_trim-screenWidth * 122 / 960)/TRIM_OFFSET;
					writeTrimOffset(1, FlyCtrl.trim_left_landscape);
					if (FlyCtrl.trim_left_landscape == 0) {
						media.playBtnAO();
					} else {
						media.playBtnTurn();
					}
					Log.e(TAG, "trim left " + FlyCtrl.trim_left_landscape + " margin " + margin_left_landscape_trim);
				}
				break;
			// Same stepping and bounds as the left trim, stored under key 2.
			case R.id.iv_lw93main_right_landscape_sub:
				if (margin_right_landscape_trim > screenWidth * 16 / 960) {
					margin_right_landscape_trim -= TRIM_OFFSET;
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					lp.leftMargin = margin_right_landscape_trim;
					margin_right_landscape_trim = lp.leftMargin;
					iv_Main_Right_Landscape_TrimBall.setLayoutParams(lp);
					FlyCtrl.trim_right_landscape = (margin_right_landscape_trim-screenWidth * 122 / 960)/TRIM_OFFSET;
					writeTrimOffset(2, FlyCtrl.trim_right_landscape);
					if (FlyCtrl.trim_right_landscape == 0) {
						media.playBtnAO();
					} else {
						media.playBtnTurn();
					}
					Log.e(TAG, "trim right " + FlyCtrl.trim_right_landscape + " margin " + margin_right_landscape_trim);
				}
				break;
			case R.id.iv_lw93main_right_landscape_add:
				if (margin_right_landscape_trim < screenWidth * 226 / 960) {
					margin_right_landscape_trim += TRIM_OFFSET;
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					lp.leftMargin = margin_right_landscape_trim;
					margin_right_landscape_trim = lp.leftMargin;
					iv_Main_Right_Landscape_TrimBall.setLayoutParams(lp);
					FlyCtrl.trim_right_landscape = (margin_right_landscape_trim-screenWidth * 122 / 960)/TRIM_OFFSET;
					writeTrimOffset(2, FlyCtrl.trim_right_landscape);
					if (FlyCtrl.trim_right_landscape == 0) {
						media.playBtnAO();
					} else {
						media.playBtnTurn();
					}
					Log.e(TAG, "trim right " + FlyCtrl.trim_right_landscape + " margin " + margin_right_landscape_trim);
				}
				break;
			case R.id.iv_lw93main_right_portrait_add:
				// Add lowers the top margin, moving the ball up, and raises the trim. Margin 122
				// to 118 gives (122 - 118) / 4 = +1. The vertical bounds also scale by screen
				// width.
				if (margin_right_portrait_trim > screenWidth * 16 / 960) {
					margin_right_portrait_trim -= TRIM_OFFSET;
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_HORIZONTAL;
					lp.topMargin = margin_right_portrait_trim;
					margin_right_portrait_trim = lp.topMargin;
					iv_Main_Right_Portrait_TrimBall.setLayoutParams(lp);
					FlyCtrl.trim_right_portrait = (screenWidth * 122 / 960 - margin_right_portrait_trim)/TRIM_OFFSET;
					writeTrimOffset(3, FlyCtrl.trim_right_portrait);
					if (FlyCtrl.trim_right_portrait == 0) {
						media.playBtnAO();
					} else {
						media.playBtnTurn();
					}
					Log.e(TAG, "trim portrait " + FlyCtrl.trim_right_portrait + " margin " + margin_right_portrait_trim);
				}
				break;
			case R.id.iv_lw93main_right_portrait_sub:
				// Sub moves the ball down until the margin reaches 228/960 of the width, lowering
				// the trim one step per press.
				if (margin_right_portrait_trim < screenWidth * 228 / 960) {
					margin_right_portrait_trim += TRIM_OFFSET;
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_HORIZONTAL;
					lp.topMargin = margin_right_portrait_trim;
					margin_right_portrait_trim = lp.topMargin;
					iv_Main_Right_Portrait_TrimBall.setLayoutParams(lp);
					FlyCtrl.trim_right_portrait = (screenWidth * 122 / 960- margin_right_portrait_trim)/TRIM_OFFSET;
					writeTrimOffset(3, FlyCtrl.trim_right_portrait);
					if (FlyCtrl.trim_right_portrait == 0) {
						media.playBtnAO();
					} else {
						media.playBtnTurn();
					}
					Log.e(TAG, "trim portrait " + FlyCtrl.trim_right_portrait + " margin " + margin_right_portrait_trim);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean b = false;
		// Only the first back press, with repeat count 0, navigates home. Other keys return false,
		// marking them unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& keyEvent.getRepeatCount() == 0) {
			finish();
			startIntent(this, HomeActivity.class);
			b = true;
		}
		return b;

	}

	// Finishes, stops the command thread and the video, then opens the target screen. The FlyCtrl
	// thread and the timer are stopped in onStop, which follows once the finished activity leaves
	// the screen.
	private void startIntent(Context context, Class<?> cls) {
		finish();
		mGalnovikLib.stopThread();
		mySurfaceView.stop();
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	// Called on every timer tick through message 2. It reads the current time into a local Time.
	private void setTime() {
		Time mTime = new Time();
		mTime.setToNow();
	}

	private void startShowTimer() {
		// Cancelling the previous task keeps repeated code-17 messages from stacking several 500
		// ms tasks on the one timer.
		if (showTimer != null) {
			if (showTimerTask != null) {
				showTimerTask.cancel();
			}
		}
		showTimerTask = new ShowTimerTask();
		// First tick after 500 ms, then every 500 ms.
		showTimer.schedule(showTimerTask, 500, 500);
	}

	// Runs on the Timer's own thread, so it only posts code 2 and never touches views.
	private class ShowTimerTask extends TimerTask {
		@Override
		public void run() {
			handler.sendEmptyMessage(2);
		}
	}
	@Override
	public void setValue(int x, int y) {
		// Tilt input is scaled by speed level: LOW by 40/60, MID by 60/60, MAX by 127/60. With x =
		// 30 at LOW, ail = 20 and then 148. With y = 30, ele = 20 and then 108, because y is
		// inverted. An unknown level leaves both at 128.
		int ail=0, ele=0;
		switch(Applications.speed_level)
		{
		case Applications.SPEED_LOW:
			ail = (x * 40) / 60;
			ele = (y * 40) / 60;
			break;
		case Applications.SPEED_MID:
			ail = (x * 60) / 60;
			ele = (y * 60) / 60;
			break;
		case Applications.SPEED_MAX:
			ail = (x * 127) / 60;
			ele = (y * 127) / 60;
			break;
		default:
			break;
		}
		ail += 128;
		ele = 128 - ele;
		FlyCtrl.rudderdata[1] = ail;
		FlyCtrl.rudderdata[2] = ele;
		
		if ( Applications.isRightHandMode==false )
		{
			int xl, yl;
			// In left-hand mode the drawn right stick follows the tilt. On a 960 px screen, x = 60
			// puts it 125 px from its default, beyond the 115 px limit, so the point from
			// Util.getPoint for that radius is used instead.
			xl = Rudder.p_right_default.x + (x*125*screenWidth/960)/60;
			yl = Rudder.p_right_default.y + (y*125*screenWidth/960)/60;

			if ( Util.getLineLength(xl, yl, Rudder.p_right_default.x, Rudder.p_right_default.y) >= (screenWidth*115/960))
			{
				Rudder.p_right = Util.getPoint(xl, yl, Rudder.p_right_default.x, Rudder.p_right_default.y,
						screenWidth*115/960);
			}
			else
			{
				Rudder.p_right.x = xl;
				Rudder.p_right.y = yl;
			}
		}
	}

	@Override
	public void OnLeftRudder(int x, int y) {
		// In right-hand mode, left-stick x feeds rudderdata[4] and y feeds rudderdata[2], except
		// that with tilt on, setValue owns [2]. In left-hand mode, y feeds throttle [3] and x
		// feeds [4].
		if ( Applications.isRightHandMode )
		{
			if ( Applications.isSensorOn )
			{
				FlyCtrl.rudderdata[4] = x;
			}
			else
			{
				FlyCtrl.rudderdata[2] = y;
				FlyCtrl.rudderdata[4] = x;
			}
		}
		else
		{
			FlyCtrl.rudderdata[3] = y;
			FlyCtrl.rudderdata[4] = x;
		}
	}

	@Override
	public void OnRightRudder(int x, int y, boolean isHighSpeed) {
		// In right-hand mode, right-stick y feeds [3] and x feeds [1], except that with tilt on,
		// setValue owns [1]. In left-hand mode, x and y feed [1] and [2].
		if ( Applications.isRightHandMode )
		{
			if ( Applications.isSensorOn )
			{
				FlyCtrl.rudderdata[3] = y;
			}
			else
			{
				FlyCtrl.rudderdata[1] = x;
				FlyCtrl.rudderdata[3] = y;
			}
		}
		else
		{
			FlyCtrl.rudderdata[1] = x;
			FlyCtrl.rudderdata[2] = y;
		}
	}

	@Override
	public void OnRightRudderUp() {
	}

	// Each flag has its own private preferences file named "trim_offset" plus the flag, with a key
	// of the same name. The value is 0 until something is written.
	public int readTrimOffset(int flag) {
		String name = "trim_offset"+Integer.toString(flag);
		SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
		return sp.getInt(name, 0);
	}
	
	public void writeTrimOffset(int flag, int trim) {
		// Trim is saved only when auto-save is on. Otherwise the new value lives only in FlyCtrl,
		// and the next visit restores the last saved one. commit writes synchronously on the UI
		// thread.
		if ( Applications.isParamsAutoSave )
		{
			String name = "trim_offset"+Integer.toString(flag);
			SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt(name, trim);
			edit.commit();
		}
	}
}
