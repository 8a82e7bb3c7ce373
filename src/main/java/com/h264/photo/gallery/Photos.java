package com.h264.photo.gallery;

/**
 * One photo in PhotoPlayer's gallery: its file path and the angle it is shown turned by.
 */
public class Photos {
	public String path;
	public int angle;

	public Photos(String path, int angle) {
		this.path = path;
		this.angle = angle;
	}
}
