/*
 * Video view that always measures to the full display size in pixels.
 */
package com.h264.drone.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.VideoView;

public class Video extends VideoView {

	private int screenWidth = 0;
	private int screenHeight = 0;

	public Video(Context c, AttributeSet attr) {
		super(c, attr);
		// The display size is read once here, and onMeasure reuses it on every pass.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs: the video fills the screen.
		super.onMeasure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.EXACTLY));
	}
}
