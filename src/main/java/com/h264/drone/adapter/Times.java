/*
 * Splits a millisecond count into hours, minutes and seconds for display.
 */
package com.h264.drone.adapter;

public class Times {
	private int second = 0;
	private int minute = 0;
	private int hour = 0;

	public Times(long time) {
		// Counts whole seconds only, and hours are not wrapped at 24, so 3725000 ms gives 1, 2 and
		// 5, shown as "01:02:05" plus a newline.
		int t = (int) (time / 1000);
		second = t % 60;
		minute = (t / 60) % 60;
		hour = t / 3600;
	}

	public String getTime() {
		return String.format("%02d:%02d:%02d\n", hour, minute, second);
	}

}
