/*
 * Feeds a list with one row per RemoteVideo, filling three text views with its start time, stop
 * time and size strings as they are, with no formatting here. Each row is inflated once and its
 * views kept in a ViewHolder stored as the row's tag; reused rows fetch the holder back from the
 * tag. Rows are as wide as the list, with a height scaled from the screen height.
 */
package com.h264.drone.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.h264.drone.interfaces.RemoteVideo;
import com.galnovik.multiple.cx32.R;

import java.util.ArrayList;
import java.util.List;

public class RemoteApt extends BaseAdapter {

	private List<RemoteVideo> mListVideo = new ArrayList<RemoteVideo>();
	private LayoutInflater mInflater = null;
	private ViewHolder mHolder = null;
	private int screen_height = 0;

	public RemoteApt(Context c, List<RemoteVideo> l) {
		mInflater = LayoutInflater.from(c);
		// Keeps the caller's list reference, so getCount and getView read whatever the caller has
		// put in it.
		mListVideo = l;
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		screen_height = dm.heightPixels;

	}

	@Override
	public int getCount() {
		return mListVideo.size();
	}

	@Override
	public Object getItem(int position) {
		return mListVideo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.remoteadapter, null);
			mHolder.tv_start = (TextView) convertView
					.findViewById(R.id.tv_start_time_remoteaty);
			mHolder.tv_end = (TextView) convertView
					.findViewById(R.id.tv_stop_time_remoteaty);
			mHolder.tv_size = (TextView) convertView
					.findViewById(R.id.tv_video_size_remoteaty);

			convertView.setTag(mHolder);
			// Height scales from a 640 base: a 1080-pixel screen gives 100*1080/640 = 168.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 100 * screen_height / 640));
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Texts are set on every call, for new and reused rows alike, so a recycled row never
		// shows the previous item.
		RemoteVideo mRemoteVideo = mListVideo.get(position);
		mHolder.tv_start.setText(mRemoteVideo.str_start_time);
		mHolder.tv_end.setText(mRemoteVideo.str_stop_time);
		mHolder.tv_size.setText(mRemoteVideo.str_video_size);

		return convertView;
	}

	private class ViewHolder {

		public TextView tv_start = null;
		public TextView tv_end = null;
		public TextView tv_size = null;

	}

}
