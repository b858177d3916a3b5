package com.selnenix.cartunes.controls;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns raw touch events into taps, drags and long presses for CustomControl. Coordinates are -1
 * between touches.
 */
public class GestureTracker implements View.OnTouchListener {
	private static final int CHECK_LONG_PRESS = 300;

	private CustomControl mCustomControl;
	private int touchStartX = 0;
	private int touchStartY = 0;
	private int touchEndX = 0;
	private int touchEndY = 0;
	private long touchStartTime = 0;		//to clock touches, and prevent duplicate short clicks
	
	//short clicks allowed if waiting for follow up, but don't start as operational
	private boolean shortClickAllowed = false;
	//isDragStarted can only be true while a touch is in progress (can't move w/o touch)
	private boolean isDragStarted = false;

	public GestureTracker(CustomControl control) {
		mCustomControl = control;
	}

	public int getTouchStartX() {
		return touchStartX;
	}

	public int getTouchStartY() {
		return touchStartY;
	}

	public int getTouchEndX() {
		return touchEndX;
	}

	public int getTouchEndY() {
		return touchEndY;
	}
	
	public boolean isTouchOccurring() {
		// Relies on the -1 reset after a touch ends. A touch that starts exactly on row or column
		// 0 also reads as no touch.
		return (touchStartX > 0 && touchStartY > 0);
	}
	
	public int getDragLength() {
		return getDistanceFromPoint(touchStartX, touchStartY);
	}
	
	public int getDistanceFromPoint(int x, int y) {
		int legX = touchEndX - x;
		int legY = touchEndY - y;
		
		//get 2D distance
		return (int)Math.sqrt(Math.pow(legX, 2) + Math.pow(legY, 2));
	}
	
	public double getDragAngle() {
		//returns 0-360
		return getDragAngle(touchStartX, touchStartY);
	}

	public double getDragAngle(int x, int y) {
		//returns 0-360
		return ControlUtils.getAngleDegrees(x, y, touchEndX, touchEndY);
	}

	//Handler used to delay longclick
	Handler mLongClickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == CHECK_LONG_PRESS) {
				if (!isDragStarted && (System.currentTimeMillis() - touchStartTime > 1200))
					mCustomControl.performLongClick();
			}
		}	
	};
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int eventaction = event.getAction();
		int X = (int)event.getX(); 
		int Y = (int)event.getY();
		
		touchEndX = X;
		touchEndY = Y;
		
		if (eventaction == MotionEvent.ACTION_DOWN) {
			//start timer for long click
			mLongClickHandler.sendEmptyMessageDelayed(CHECK_LONG_PRESS, 1600);
			
			touchStartX = X;
			touchStartY = Y;
			touchStartTime = System.currentTimeMillis();
			isDragStarted = false;
			mCustomControl.onTouchStart();
			
			//check whether the touch starts on a button
			shortClickAllowed = mCustomControl.allowShortClick();
			if (shortClickAllowed)
				mCustomControl.checkClick(false);
		}
		else if (eventaction == MotionEvent.ACTION_UP) {
			//stop timer for long press
			mLongClickHandler.removeMessages(CHECK_LONG_PRESS);

			if (isDragStarted)
				mCustomControl.checkDrag(true);
			else if (shortClickAllowed && System.currentTimeMillis() - touchStartTime < 1500)
				mCustomControl.checkClick(true);
			
			touchStartX = -1;
			touchStartY = -1;
			touchStartTime = -1;
			touchEndX = -1;
			touchEndY = -1;
			isDragStarted = false;
			mCustomControl.onTouchEnd();
		}
		else if (eventaction == MotionEvent.ACTION_CANCEL) {
			mLongClickHandler.removeMessages(CHECK_LONG_PRESS);
			
			touchStartX = -1;
			touchStartY = -1;
			touchStartTime = -1;
			touchEndX = -1;
			touchEndY = -1;
			mCustomControl.onTouchEnd();
		}
		else if (eventaction == MotionEvent.ACTION_MOVE) {
			//start a drag once the touch moves more than 35 pixels from touch down
			if ((!isDragStarted && Math.abs(touchEndX - touchStartX) > 35) || Math.abs(touchEndY - touchStartY) > 35) {
				//stop timer for long press if drag occurs
				mLongClickHandler.removeMessages(CHECK_LONG_PRESS);
				
				isDragStarted = true;
				shortClickAllowed = false;
			}
			
			if (isDragStarted)
				mCustomControl.checkDrag(false);
			else if (shortClickAllowed)
				mCustomControl.checkClick(false);

			mCustomControl.invalidate();
		}
		
		// All events are consumed, so the view's own click handling never runs and
		// performLongClick is called only from the handler.
		return true;
	}
}
