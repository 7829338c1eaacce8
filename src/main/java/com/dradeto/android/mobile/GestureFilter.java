package com.dradeto.android.mobile;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touch events that an activity hands on into swipes and double taps for its
 * SimpleGestureListener. Directions: 1 up, 2 down, 3 leftward, 4 rightward.
 */
public class GestureFilter extends GestureDetector.SimpleOnGestureListener {

	// a fling shorter than this many pixels, or slower than this many pixels per second, is no
	// swipe
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private GestureDetector detector;
	private SimpleGestureListener listener;

	public GestureFilter(Activity context, SimpleGestureListener sgl) {
		this.detector = new GestureDetector(context, this);
		this.listener = sgl;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return this.detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float xDistance = e2.getX() - e1.getX();
		float yDistance = e2.getY() - e1.getY();
		// the longer of the two distances gives the direction
		if (Math.abs(xDistance) >= Math.abs(yDistance)) {
			if (Math.abs(xDistance) < SWIPE_MIN_DISTANCE
					|| Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
				return false;
			}
			this.listener.onSwipe(xDistance < 0 ? 3 : 4);
		} else {
			if (Math.abs(yDistance) < SWIPE_MIN_DISTANCE
					|| Math.abs(velocityY) < SWIPE_MIN_VELOCITY) {
				return false;
			}
			this.listener.onSwipe(yDistance < 0 ? 1 : 2);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		this.listener.onDoubleTap();
		return true;
	}

	public static interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();
	}
}
