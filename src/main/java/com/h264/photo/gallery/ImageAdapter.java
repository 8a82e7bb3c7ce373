/*
 * Feeds a Gallery from a list of Photos kept by reference: the count and items come straight from
 * the list, and each id is its position. getView ignores convertView and builds a new ImageView on
 * every call, decoding the whole file each time.
 */
package com.h264.photo.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

/**
 * Shows each photo decoded from its path and turned by its angle, at 640x480.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context = null;
	private List<Photos> l_list = null;

	public ImageAdapter(Context c, List<Photos> list) {
		context = c;
		l_list = list;
	}

	@Override
	public int getCount() {
		return l_list.size();
	}

	@Override
	public Object getItem(int position) {
		return l_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv_photo = new ImageView(context);
		Photos photo = l_list.get(position);
		Bitmap bitmap = BitmapFactory.decodeFile(photo.path);
		// A file that cannot be decoded leaves the view empty.
		if (bitmap != null && photo.angle != 0) {
			Matrix matrix = new Matrix();
			// createBitmap with this matrix sizes the result to the turned bounds, so an angle of
			// 90 swaps width and height.
			matrix.postRotate(photo.angle);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}
		iv_photo.setImageBitmap(bitmap);
		iv_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A fixed 640 by 480 pixels whatever the screen; FIT_CENTER scales the photo to fit inside
		// it, keeping its shape.
		iv_photo.setLayoutParams(new Gallery.LayoutParams(640, 480));
		return iv_photo;
	}
}
