/*
 * Holds string fields describing one recording, such as its start and stop times, channel, type,
 * lock flag and size. Each field starts empty.
 */
package com.h264.drone.interfaces;

public class RemoteVideo {
	
	public String str_start_time , str_stop_time, str_channel, str_rec_type, str_lock_flag, str_video_size, str_start_ms, str_stop_ms;
	
	public RemoteVideo(){
		this.str_start_time = "";
		this.str_stop_time = "";
		this.str_channel = "";
		this.str_rec_type = "";
		this.str_lock_flag = "";
		this.str_video_size = "";
		this.str_start_ms = "";
		this.str_stop_ms = "";
	}
	 	  
}
