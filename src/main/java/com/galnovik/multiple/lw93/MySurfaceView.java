package com.galnovik.multiple.lw93;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnovik.lib.GalnovikLib;

/**
 * Shows the link's video frames scaled to the view. Its handler hears 0 while the stream is being
 * opened, 1 at the first frame and 17 to start the timer.
 */
public class MySurfaceView extends SurfaceView {
	private Handler handler = null;
	private Thread mDrawThread = null;
	private volatile boolean isStop = false;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Starts the drawing thread, which waits for the link's first frame and then draws every 40 ms. */
	public void setHandler(Handler h) {
		handler = h;
		if ((mDrawThread == null) || (!mDrawThread.isAlive())) {
			isStop = false;
			mDrawThread = new Thread() {
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
					Bitmap frame = null;
					try {
						while (!isStop && (frame = GalnovikLib.getFrame()) == null) {
							Thread.sleep(40);
						}
						if (isStop) {
							return;
						}
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(17);
						while (!isStop) {
							if (frame != null) {
								drawFrame(frame);
							}
							Thread.sleep(40);
							frame = GalnovikLib.getFrame();
						}
					} catch (InterruptedException e) {
					}
				}
			};
			mDrawThread.start();
		}
	}

	/** The surface may not be there yet (lockCanvas gives null): the frame is then skipped. */
	private void drawFrame(Bitmap frame) {
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), paint);
		holder.unlockCanvasAndPost(canvas);
	}

	/** Ends the drawing thread. */
	public void stop() {
		isStop = true;
		if (mDrawThread != null) {
			mDrawThread.interrupt();
			try {
				mDrawThread.join();
			} catch (InterruptedException e) {
			}
		}
	}
}
