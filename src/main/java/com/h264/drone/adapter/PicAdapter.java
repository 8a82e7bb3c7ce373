/*
 * Feeds a grid with one cell per file from the caller's list. Type 0 shows each file as a picture;
 * any other type shows a frame pulled from the video. getView inflates or reuses a cell and stores
 * its views in the shared mViewHolder field, then calls setImage, which reads that field, so
 * setImage must only run right after getView has set it. Tapping a cell's delete icon only reports
 * the cell position to the OnFileDelete callback; the adapter never removes files or items itself.
 */
package com.h264.drone.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovik.multiple.cx32.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PicAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * After construction this holds the caller's own list reference, so changes the caller makes
	 * to it are what getCount and getView read.
	 */
	private List<File> l_list = new ArrayList<File>();

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private LayoutInflater mInflater = null;
	public ViewHolder mViewHolder = null;
	private DisplayImageOptions options;

	private int screen_width = 0;
	private int screen_height = 0;
	private OnFileDelete onFileDelete = null;
	public String Tag = "PicAdapter";
	/**
	 * 0 selects the image-loader path in setImage; any other value selects video thumbnails.
	 */
	private int TypeMedia = 0;

	// 删除回调
	public interface OnFileDelete {
		public void onFileDelete(int i);
	}

	/**
	 * Binds one fixed position to a delete icon, so a reused cell needs a fresh listener, as
	 * getView gives it in both branches.
	 */
	private class ClickListener implements View.OnClickListener {
		private int index = 0;

		public ClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			Log.e(Tag, index + "Click");
			onFileDelete.onFileDelete(index);
		}

	}

	// init
	public PicAdapter(Context c, List<File> list, OnFileDelete onFileDelete,
			int type) {
		this.onFileDelete = onFileDelete;
		TypeMedia = type;
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;

		context = c;
		l_list = list;
		mInflater = LayoutInflater.from(c);
		// Shows the stub drawable while loading and for an empty URI, rounds corners with radius
		// 15, keeps decoded bitmaps in memory, waits 200 ms before loading and decodes as RGB_565,
		// at two bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.displayer(new RoundedBitmapDisplayer(15)).cacheInMemory()
				.showImageForEmptyUri(R.drawable.ic_stub)
				.delayBeforeLoading(200).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

	}

	// 返回界面个数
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
		// The ID is just the position, so it changes when items before it are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.picadapter, null);
			mViewHolder.iv_pic_icon = (ImageView) convertView
					.findViewById(R.id.iv_pic_gridivew);
			mViewHolder.iv_delete_icon = (ImageView) convertView
					.findViewById(R.id.iv_delete_icon_gridview);
			// Scales a 200x200 cell from a 960x640 base: a 1920x1080 screen gives 200*1920/960 =
			// 400 wide and 200*1080/640 = 337 high after integer division.
			convertView.setLayoutParams(new AbsListView.LayoutParams(200
					* screen_width / 960, 200 * screen_height / 640));
			mViewHolder.iv_delete_icon.setOnClickListener(new ClickListener(
					position));
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
			// recycled views must delete the item they now show
			mViewHolder.iv_delete_icon.setOnClickListener(new ClickListener(
					position));
		}

		// load image
		setImage(position);

		return convertView;
	}

	private void setImage(int position) {
		if (TypeMedia == 0) {
			File f = l_list.get(position);
			Uri uri = Uri.fromFile(f);
			imageLoader.displayImage(uri.toString(), mViewHolder.iv_pic_icon,
					options);
		} else {
			File f = l_list.get(position);
			// Each bind starts a new background task that decodes a frame of this file.
			VideoThumb mVideoThumb = new VideoThumb(mViewHolder.iv_pic_icon);
			mVideoThumb.execute(f);
		}

	}

	/**
	 * 获取VideoThumb
	 * 
	 * @param filePath
	 * @return Bitmap
	 */
	public Bitmap getVideoThumbnail(String filePath) {
		// Returns null when the source cannot be set or no frame is read, since both exceptions
		// are only printed. The retriever is released in every case. VideoThumb calls this off the
		// UI thread.
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			retriever.setDataSource(filePath);
			bitmap = retriever.getFrameAtTime();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
				// Ignore failures while cleaning up.
				ex.printStackTrace();
			}
		}

		return bitmap;
	}

	private class ViewHolder {
		public ImageView iv_pic_icon = null;
		public ImageView iv_delete_icon = null;
	}

	public class VideoThumb extends AsyncTask<File, Integer, Bitmap> {

		private ImageView iv_image;

		public VideoThumb(ImageView iv_image) {
			this.iv_image = iv_image;
		}

		@Override
		protected Bitmap doInBackground(File... params) {
			// Only the first file passed to execute is used.
			File file = params[0];
			return getVideoThumbnail(file.getAbsolutePath());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the UI thread; a null frame falls back to the same stub drawable the picture
			// path uses.
			if (result != null) {
				iv_image.setImageBitmap(result);
			} else {

				iv_image.setImageResource(R.drawable.ic_stub);
			}
		}

	}

}
