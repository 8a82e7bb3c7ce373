/*
 * Runs the session with the device through PlayAty's static calls. The constructor turns Wi-Fi on,
 * binds Services, passes the screen size to PlayAty and starts a polling thread. Each cycle, while
 * PlayAty reports a connection, the thread reports the connect, handles status codes, checks or
 * formats the SD card and tracks remote recording. Otherwise it polls status and asks PlayAty to
 * log in. Events go to the ConnectState listener. The thread and callers share isConnect,
 * checkTime and the static b_need_format, so startFormatSD switches the loop into format mode and
 * exit ends the loop.
 */
package com.h264.drone.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.synodex.drone.main.PlayAty;
import com.h264.drone.interfaces.ConnectState;
import com.h264.drone.interfaces.SDInfo;

public class Wifi {

	public static final int FHNPEN_OPT_RecStart		=130;   //通知开始录像
	public static final int FHNPEN_OPT_RecFinish	=131;   //通知停止录像
	public static final int FHNPEN_OPT_PicFinish	=132;   //通知拍照完毕

	// 报警
	public static final int FHNPEN_ALM_SDError		=80;	//[无参数]通知SD卡错误
	public static final int FHNPEN_ALM_SDFull		=81;	//[无参数]通知SD卡满
	public static final int FHNPEN_ALM_MDAlarm		=84;	//[无参数]通知移动侦测报警
	public static final int FHNPEN_ALM_VideoLost	=86;	//[无参数]通知视频丢失
	public static final int FHNPEN_ALM_IPConflict	=88;	//[无参数]通知与其他人IP冲突
	public static final int FHNPEN_ALM_WriteRecErr	=91;	//[无参数]通知录像出现故障
	public static final int FHNPEN_ALM_WritePicErr	=92;	//[无参数]通知拍照出现故障

	// 系统
	public static final int FHNPEN_SYS_Kick			=1;		//[无参数]通知Kick用户
	public static final int FHNPEN_SYS_OffLine		=2;		//[无参数]通知OffLine用户
	public static final int FHNPEN_SYS_ShutDown		=4;		//[无参数]通知关机
	public static final int FHNPEN_SYS_Reboot		=5;		//[无参数]通知重启
	public static final int FHNPEN_SYS_Reset		=6;		//[无参数]通知恢复出厂值
	public static final int FHNPEN_SYS_Upgrade      =7;		//[无参数]通知升级
	public static final int FHNPEN_SYS_ReConnect    =13;
	public static final int FHNPEN_SYS_BatteryV     =15;    //电量
	public static final int FHNPEN_SYS_IRLight      =16;   //夜视感应
	public static final int FHNPEN_SYS_FlipMirror   =17;   //翻转开关及镜像方向设置
	public static final int FHNPEN_SYS_ShotBtnPush  =18; //拍照键按下消息

	public static boolean isMobleConnect = false;
	public static boolean hasFocus = false;

	public static boolean b_need_format = false;

	/**
	 * 重新连接标志位
	 */
	public static boolean need_reconnect_device = false;

	private Context context = null;
	private Thread mThread = null;
	private boolean isStop = false;
	private ConnectState mConnectState = null;
	private WifiManager manager = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	protected Services mServices = null;
	private int waitTime = 1000;
	private int reCount = 0;
	public boolean isConnect = false;
	private Thread mSendData = null;
	private boolean isStopSend = false;
	/**
	 * Pause between poll cycles, in ms: 2000 while connected, 1000 while not, and 100 while a
	 * format is running.
	 */
	private long checkTime = 1000;
	/**
	 * Set to 1 once a card removal has been reported and back to 0 when the card reads as normal.
	 * This makes OnSDPushOut fire once per removal, not once per cycle.
	 */
	private int sdCardState = 0;
	/**
	 * These are bits in SDInfo.state. A card counts as normal only when FOUND, LOADED and NORMAL
	 * are all set, which is 0x07.
	 */
	private final byte FHNPEN_SDCardState_FOUND = 0x01;		//状态:找到SD卡
	private final byte FHNPEN_SDCardState_LOADED = 0x02;	//状态:加载成功
	private final byte FHNPEN_SDCardState_NORMAL = 0x04;	//状态:正常状态
	private final byte FHNPEN_SDCardState_FORMATING = 0x08;	//状态:正在格式化
	/**
	 * Holds the last remote-record state reported (1 for on, 0 for off), so OnRemoteChange fires
	 * only when the state changes.
	 */
	private int remoteState = 0;
	
	/**
	 * bindService connects asynchronously, so mServices can still be null after the polling thread
	 * has started.
	 */
	public Wifi(Context ctx){
		context = ctx;
		manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
		open();
		DisplayMetrics dmMetrics = context.getResources().getDisplayMetrics();
		screenWidth = dmMetrics.widthPixels;
		screenHeight = dmMetrics.heightPixels;
		Intent intent = new Intent(context, Services.class);
		context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		PlayAty.setDevInit(screenWidth, screenHeight);
		mainThread();
	}
	
	private void open(){
		if(manager != null){
			if(!manager.isWifiEnabled()){
				manager.setWifiEnabled(true);
			}
		}
	}
	
	/**
	 * The listener may be set after construction; the thread checks it for null on each use.
	 */
	public void setOnConnectState(ConnectState con){
		mConnectState = con;
	}
	
	private String Tag = "Wifi";	
	private void mainThread(){
		// Only one polling thread at a time; isStop is reset before the thread begins, so an exit
		// right after still stops it.
		if(mThread == null || !mThread.isAlive()){
			isStop = false;
			mThread = new Thread(){
				public void run() {
					super.run();
					int status = 0;
					SDInfo sdInfo = new SDInfo();
					SDInfo sdFormatInfo = new SDInfo();
					checkTime = 2000;
					while(!isStop){
						if(PlayAty.getConStatus() == true){
							// isConnect becomes true only when video is up. Until then,
							// OnDeviceConnect fires again on every cycle while the app has focus.
							if(!isConnect && hasFocus){
								if(PlayAty.getVideoStatus()){
									isConnect = true;
								}
								if(mConnectState != null){
									mConnectState.OnDeviceConnect();
								}
							}
							status = PlayAty.getStatus();
							DealStatus(status);
							// b_need_format is static, so startFormatSD on any instance puts this
							// loop into format mode.
							if(b_need_format){
								checkTime = 100;
								Format(sdInfo, sdFormatInfo);
							}else{
								checkSDCard(sdInfo);
							}
							checkRemoteState();
						}else{
							checkTime = 1000;
							status = PlayAty.getStatus();
							// A nonzero status such as 2 (offline) is handled even while PlayAty
							// reports no connection.
							if(status != 0){
								DealStatus(status);
							}else{
								// Asks for a login again on every 1000 ms cycle, as long as the
								// device is not connected and Applications.isMobleConnect is set.
								if(isConnect == false && Applications.isMobleConnect){
									isConnect = false;
									PlayAty.setLogin();
								}
							}

						}
						// An interrupt is only logged and the loop goes on; only isStop ends it.
						try {
							Thread.sleep(checkTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			mThread.start();
		}
	}
	
	/**
	 * Does nothing if the info read fails. Examples: state 0x07 resets sdCardState to 0, and state
	 * 0x02 (FOUND clear) reports a removal. State 0x01 (found but not loaded) matches neither
	 * branch and leaves sdCardState as it is.
	 */
	public void checkSDCard(SDInfo sdInfo){
		if(PlayAty.getSDCardInfo(sdInfo)){
			if((sdInfo.state & FHNPEN_SDCardState_NORMAL) > 0 && (sdInfo.state & FHNPEN_SDCardState_FOUND) > 0 && (sdInfo.state & FHNPEN_SDCardState_LOADED) > 0){
				sdCardState = 0;
			}else if((sdInfo.state & FHNPEN_SDCardState_FOUND) <= 0){
				if(sdCardState != 1){
					sdCardState = 1;
					if(mConnectState != null){
						mConnectState.OnSDPushOut();
					}
				}
			}
		}
	}
	
	/**
	 * Reports only when the state changes: false to true fires OnRemoteChange(true), and true to
	 * false fires OnRemoteChange(false).
	 */
	private void checkRemoteState(){
		if(PlayAty.getRemoteRecordState()){
			if(remoteState == 0){
				remoteState = 1;
				if(mConnectState != null){
					mConnectState.OnRemoteChange(true);
				}
			}
		}else{
			if(remoteState == 1){
				remoteState = 0;
				if(mConnectState != null){
					mConnectState.OnRemoteChange(false);
				}
			}
		}
	}
	
	// 返回-1表示格式化已结束(卡正常或已拔出),否则返回0
	private int Format(SDInfo sdInfo, SDInfo sdFormatInfo){
		// Steps on each 100 ms cycle. A card that is present but not formatting gets a format
		// started. Later cycles read the progress, send it to the listener, and leave format mode
		// at 100. A normal or removed card ends format mode at once. If the info read fails,
		// format mode stays on.
		int ret = -1;
		if(PlayAty.getSDCardInfo(sdInfo)){
			if((sdInfo.state & FHNPEN_SDCardState_NORMAL) > 0 && (sdInfo.state & FHNPEN_SDCardState_FOUND) > 0 && (sdInfo.state & FHNPEN_SDCardState_LOADED) > 0){
				checkTime = 2000;
				b_need_format = false;
				return ret;
			}else{
				if((sdInfo.state & FHNPEN_SDCardState_FOUND) <= 0){
					b_need_format = false;
					checkTime = 2000;
					if(mConnectState != null){
						mConnectState.OnSDPushOut();
					}
					return ret;
				}else{
					if((sdInfo.state & FHNPEN_SDCardState_FORMATING) <= 0){
						PlayAty.startSDCardFormat(0);
					}else{
						PlayAty.getSDCardFormatState(sdFormatInfo);
						int ratio = sdFormatInfo.formatProgress;
						// A negative progress is treated as 100, so it ends format mode.
						if(ratio < 0){
							ratio = 100;
						}
						if(mConnectState != null){
							mConnectState.OnFormatState(ratio);
						}
						if(ratio >= 100){
							b_need_format = false;
						}
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Only raises the flag; the polling thread does the work on its next cycle.
	 */
	public void startFormatSD(){
		b_need_format = true;
	}

	/**
	 * Of the status codes, only offline changes state. It notifies the listener and clears
	 * isConnect, so a later connected cycle can report a connect again.
	 */
	private void DealStatus(int status){
		switch(status){
		case FHNPEN_SYS_OffLine:
			Log.e(Tag, "Off line");
			if(mConnectState != null){
				mConnectState.OnDevOffLine();
			}
			isConnect = false;
			break;
		case FHNPEN_OPT_RecStart:
			Log.e(Tag, "");
			break;
		default:
			break;
		}
	}
	
	// Ends the session: the poller stops, so it logs in no more, and the service is let go.
	public void exit(){
		isStop = true;
		context.unbindService(mServiceConnection);
		PlayAty.setLogout();
	}
	
	/**
	 * Keeps the bound Services, calls its init as soon as it connects, and drops it on disconnect.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServices = ((Services.LocalBinder) service).getService();
			mServices.init();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServices = null;
		}
	};
	
	
}
