/*
 * Plain data holder of public time, size, channel and flag fields with no behavior.
 */
package com.h264.drone.adapter;

public class RemoteItem {
	public long mStartTime;
	public long mStopTime;
	public long mDataSize;

	public int mChanID;
	public int mRecType;
	public int mLockFlag;
}
