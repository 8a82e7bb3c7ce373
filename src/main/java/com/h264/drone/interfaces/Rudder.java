package com.h264.drone.interfaces;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.h264.drone.app.Applications;

/**
 * The two sticks over the whole flight screen. Each knob sits on its pad (the pad images the
 * screens place from the display size) and moves within a circle of radius width*115/960 round
 * the pad's centre. Values are 0..255 with 128 at rest, up and right higher.
 */
public class Rudder extends View {
	// The knobs and their rest points; the screens move p_right for the sensor, so it is always
	// read from the field.
	public static Point p_left = new Point(), p_right = new Point();
	public static Point p_left_default = new Point(), p_right_default = new Point();

	private OnRudderListener listener;
	private int speed_level = Applications.SPEED_LOW;
	private int side, radius;
	// The pointers holding each knob, -1 when none.
	private int leftId = -1, rightId = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Point drawn_left = new Point(), drawn_right = new Point();

	public interface OnRudderListener {
		void OnLeftRudder(int x, int y);

		void OnRightRudder(int x, int y, boolean isHighSpeed);

		void OnRightRudderUp();
	}

	public Rudder(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The same sizes the screens give the pad images.
		side = dm.widthPixels * 360 / 960;
		radius = dm.widthPixels * 115 / 960;
		int y = (dm.heightPixels - side + 50) / 2 + side / 2;
		p_left_default = new Point(dm.widthPixels * 72 / 960 + side / 2, y);
		p_right_default = new Point(dm.widthPixels * 520 / 960 + side / 2, y);
		p_left = new Point(p_left_default);
		p_right = new Point(p_right_default);
		// The throttle starts at the bottom of its circle, where its value is 0.
		(Applications.isRightHandMode ? p_right : p_left).y += radius;
		paint.setColor(0xc0ffffff);
	}

	public void setOnRudderListener(OnRudderListener listener) {
		this.listener = listener;
	}

	// Level 1, 2, 3 gives aileron and elevator 128 +/- 40, 60, 127 at full travel.
	public void setSpeedLevel(int level) {
		speed_level = level;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawn_left.set(p_left.x, p_left.y);
		drawn_right.set(p_right.x, p_right.y);
		canvas.drawCircle(p_left.x, p_left.y, side / 8, paint);
		canvas.drawCircle(p_right.x, p_right.y, side / 8, paint);
	}

	// The screens move the knobs themselves too (the sensor, recentring), so they are watched
	// while the view is shown.
	private Runnable watch = new Runnable() {
		public void run() {
			if (!p_left.equals(drawn_left) || !p_right.equals(drawn_right)) {
				invalidate();
			}
			postDelayed(this, 40);
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(watch);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(watch);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		int x = (int) event.getX(index), y = (int) event.getY(index);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (action == MotionEvent.ACTION_DOWN) {
				leftId = rightId = -1;
			}
			// Only a touch that goes down on a pad is taken, so the buttons stay usable.
			if (leftId < 0 && onPad(x, y, p_left_default)) {
				leftId = id;
			} else if (rightId < 0 && onPad(x, y, p_right_default)) {
				rightId = id;
			} else {
				return action != MotionEvent.ACTION_DOWN;
			}
			move(id, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++) {
				move(event.getPointerId(i), (int) event.getX(i), (int) event.getY(i));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			release(id);
			break;
		case MotionEvent.ACTION_CANCEL:
			release(leftId);
			release(rightId);
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	private boolean onPad(int x, int y, Point c) {
		return Math.abs(x - c.x) <= side / 2 && Math.abs(y - c.y) <= side / 2;
	}

	private void move(int id, int x, int y) {
		if (id < 0) {
			return;
		}
		if (id == leftId) {
			Point p = hold(x, y, p_left_default);
			p_left.set(p.x, p.y);
			sendLeft();
		} else if (id == rightId) {
			Point p = hold(x, y, p_right_default);
			p_right.set(p.x, p.y);
			sendRight(Util.getLineLength(x, y, p_right_default.x, p_right_default.y) >= radius);
		}
	}

	// The finger's point, or the point on the circle toward it when it is outside.
	private Point hold(int x, int y, Point c) {
		if (Util.getLineLength(x, y, c.x, c.y) >= radius) {
			return Util.getPoint(x, y, c.x, c.y, radius);
		}
		return new Point(x, y);
	}

	// A released throttle keeps its height; the other stick goes back to rest.
	private void release(int id) {
		if (id < 0) {
			return;
		}
		if (id == leftId) {
			leftId = -1;
			p_left.x = p_left_default.x;
			if (Applications.isRightHandMode) {
				p_left.y = p_left_default.y;
			}
			sendLeft();
		} else if (id == rightId) {
			rightId = -1;
			p_right.x = p_right_default.x;
			if (!Applications.isRightHandMode) {
				p_right.y = p_right_default.y;
			}
			sendRight(false);
			listener.OnRightRudderUp();
		}
	}

	// The level scales aileron (the right stick's x) and elevator; turn (the left stick's x) and
	// the throttle (the left stick's y, or the right one's in right-hand mode) keep the full range.
	private void sendLeft() {
		listener.OnLeftRudder(value(p_left.x - p_left_default.x, true),
				value(p_left_default.y - p_left.y, !Applications.isRightHandMode));
	}

	private void sendRight(boolean isHighSpeed) {
		listener.OnRightRudder(value(p_right.x - p_right_default.x, false),
				value(p_right_default.y - p_right.y, Applications.isRightHandMode), isHighSpeed);
	}

	private int value(int d, boolean fullRange) {
		int full = 128;
		if (!fullRange) {
			full = speed_level == Applications.SPEED_MAX ? 127 : speed_level == Applications.SPEED_MID ? 60 : 40;
		}
		return Math.max(0, Math.min(255, 128 + d * full / radius));
	}
}
