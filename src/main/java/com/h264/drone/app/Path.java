/*
 * Creates the folders FyDrone/photo and FyDrone/video under external storage when first built. It
 * then hands out full paths inside them, named by the current time to the second. The getters only
 * build paths; they create no files.
 */
package com.h264.drone.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Path {

	private Context context = null;
	private File dirFile = null;
	private File photoFile = null;
	private File videoFile = null;
	
	/**
	 * The folder is created before its two subfolders. Folders that already exist are left as they
	 * are.
	 */
	public Path(Context ctx){
		context = ctx;
		File file = Environment.getExternalStorageDirectory();
		dirFile = new File(file, "FyDrone");
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		photoFile = new File(dirFile, "photo");
		if(!photoFile.exists()){
			photoFile.mkdirs();
		}
		videoFile = new File(dirFile, "video");
		if(!videoFile.exists()){
			videoFile.mkdirs();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public String getPhotoPath(){
	    // The pattern yyyyMMddHHmmss gives a 14-digit name, so two calls within the same second
	    // return the same path.
	    long time = System.currentTimeMillis();
	    Date curDate = new Date(time);
	    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	    String fileName = format.format(curDate);
		fileName = fileName.concat(".jpg");
		File file = new File(photoFile, fileName);
		return file.getAbsolutePath();	
	}
	
	/**
	 * Named the same way as photos, with an .avi extension instead of .jpg.
	 */
	public String getVideoPath(){
	    long time = System.currentTimeMillis();
	    Date curDate = new Date(time);
	    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	    String fileName = format.format(curDate);
		fileName = fileName.concat(".avi");
		File file = new File(videoFile, fileName);
		return file.getAbsolutePath();
	}
	
	/**
	 * Returns the folder fixed in the constructor.
	 */
	public File getPhotoDir(){
		return photoFile;
	}
	
	public File getVideoDir(){
		return videoFile;
	}
}
