package com.h264.drone.interfaces;

import android.graphics.Point;

public class Util {

	// Distance between (x1, y1) and (x2, y2).
	public static double getLineLength(int x1, int y1, int x2, int y2) {
		return Math.hypot(x1 - x2, y1 - y2);
	}

	// The point at distance r from (x2, y2) on the line toward (x1, y1).
	public static Point getPoint(int x1, int y1, int x2, int y2, int r) {
		double len = getLineLength(x1, y1, x2, y2);
		if (len == 0) {
			return new Point(x2, y2);
		}
		return new Point(x2 + (int) Math.round((x1 - x2) * r / len),
				y2 + (int) Math.round((y1 - y2) * r / len));
	}
}
