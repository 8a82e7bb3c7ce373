/*
 * Declares callbacks for device connection and disconnection, alarm and system events, SD card
 * removal, remote playback changes and format state.
 */
package com.h264.drone.interfaces;

public interface ConnectState {
	
	public void OnDevOffLine();
	
	public void OnDeviceConnect();
	
	public void OnAlarmEnvent(String deviceid);
	
	public void OnSDPushOut();
	
	public void OnSystemEnvent(String deviceid);
	
	public void OnRemoteChange(boolean isRemotePlay);
	
	public void OnFormatState(int state);

}
