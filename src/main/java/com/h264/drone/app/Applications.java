/*
 * Sets up process-wide state when the app starts. It configures the shared image loader, then
 * loads saved settings from SharedPreferences into static flags, two of which are written onto
 * GalnovikLib. The static fields act as shared settings for other classes; Wifi, for example,
 * reads isMobleConnect to decide whether to log in. Below Jelly Bean the hardware-decode flag is
 * forced to 0 and that value is saved.
 */
package com.h264.drone.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import com.galnovik.lib.GalnovikLib;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class Applications extends Application{
	
	public static Wifi mWifi = null;
	public static boolean isMobleConnect = false;
	public static int isFlip = 0;
	public static boolean isLimitedHigh = true;
	public static boolean isAllCtrlHide = false;
	public static boolean isSensorOn = false;
	public static boolean isRightHandMode = false;
	public static boolean isParamsAutoSave = true;
	public static int isSpeed = 0;
	public static int isLight = 0;

    /**
     * Starts at SPEED_LOW, the lowest of the three levels 1 to 3.
     */
    public static int speed_level = 1;
    public static final int SPEED_LOW = 1;
    public static final int SPEED_MID = 2;
    public static final int SPEED_MAX = 3;

	public static boolean has_init = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	
		// Loads at thread priority NORM_PRIORITY - 2 (that is, 3) and serves the newest request
		// first (LIFO). Disc cache files are named by MD5 and capped at 20 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.enableLogging()
				.discCacheFileCount(20)
			.build();
		// Must run before any code uses the ImageLoader singleton to display images.
		ImageLoader.getInstance().init(config);
		
		// Each setting has its own preference file, named the same as its key. Defaults apply when
		// nothing has been saved yet: false, true, 0 and 0.
		isRightHandMode = readRightHandMode();
		isParamsAutoSave = readParamsAutoSave();
		GalnovikLib.HD_flag = readHDflag();	
		// Jelly Bean is API 16. Only from that level on is a saved hardware-decode choice
		// honoured.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			GalnovikLib.Hardware_flag = readHardwareDecode();
		}
		else{
			GalnovikLib.Hardware_flag = 0;
			// Saves 0 so that the stored preference matches the forced value.
			writeHardwareDecode(0);
		}
	}

	public boolean readRightHandMode(){
		SharedPreferences sp = getSharedPreferences("isRightHandMode", MODE_PRIVATE);
		return sp.getBoolean("isRightHandMode", false);
	}
	
	public boolean readParamsAutoSave(){
		SharedPreferences sp = getSharedPreferences("isParamsAutoSave", MODE_PRIVATE);
		return sp.getBoolean("isParamsAutoSave", true);
	}

	public int readHDflag(){
		SharedPreferences sp = getSharedPreferences("HD_flag", MODE_PRIVATE);
		return sp.getInt("HD_flag", 0);
	}
	
	public int readHardwareDecode(){
		SharedPreferences sp = getSharedPreferences("HardwareDecode", MODE_PRIVATE);
		return sp.getInt("HardwareDecode", 0);
	}
	
	public void writeHardwareDecode(int flag){
		SharedPreferences sp = getSharedPreferences("HardwareDecode", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("HardwareDecode", flag);
		edit.commit();
	}

}
