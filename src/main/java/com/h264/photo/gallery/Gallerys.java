/*
 * Adds nothing to Gallery; its one constructor is the one layout inflation calls.
 */
package com.h264.photo.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery of layout photoplayer.
 */
public class Gallerys extends Gallery {

	public Gallerys(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
