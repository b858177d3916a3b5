/*
 * A TextView that paints its text up to three times per frame, as shadow, outline and fill, at 94%
 * of its set size, and keeps the label on one line. A shared preference chooses between the
 * platform marquee repeating forever and a static label the user can drag sideways to read
 * overflowing text. Dragging starts only once the finger passes the touch slop and the text is
 * wider than the view; after release a Handler waits two seconds, then steps the scroll back
 * toward the line's origin every 18 ms. refreshPreferences runs on every text change and cancels
 * any pending scroll-back.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.selnenix.cartunes.R;

/**
 * A TextView that draws a stroke around the text.
 */
public class StrokedTextView extends TextView implements View.OnTouchListener {
	
	private int _strokeColor;
	private int _strokeWidth;
	private int _shadowColor;
	private int _shadowOffset;
	private int _shadowRadius;
	
	private int mTouchSlop;
	private int mScrollIncrement;
	
	/**
	 * Touch state: the X of the down event, the last X seen while dragging, and whether a drag is
	 * running; isDraggingLabel lets click handlers ignore the tap that ends a drag.
	 */
	int mInitialX = -1;
	int mLastX = -1;
	boolean mDraggingLabel = false;
	
	boolean isDraggingLabel() {
		return mDraggingLabel;
	}

	public StrokedTextView(Context context) {
		this(context, null, 0);
	}

	public StrokedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokedTextAttrs);
			// Missing attributes give the current text color for the stroke and zero for width,
			// radius and offset; a zero width or radius turns off the outline or shadow pass in
			// onDraw, as it also does when attrs is null.
			_strokeColor = a.getColor(R.styleable.StrokedTextAttrs_strokeColor, getCurrentTextColor());
			_strokeWidth = a.getDimensionPixelSize(R.styleable.StrokedTextAttrs_strokeWidth, 0);
			_shadowColor = a.getColor(R.styleable.StrokedTextAttrs_strokeShadowColor, 0xFF000000);
			_shadowRadius = a.getDimensionPixelSize(R.styleable.StrokedTextAttrs_strokeShadowRadius, 0);
			_shadowOffset = a.getDimensionPixelSize(R.styleable.StrokedTextAttrs_strokeShadowOffset, 0);
			a.recycle();
		} else {
			_strokeColor = getCurrentTextColor();
		}
		
		// The slop is the finger travel needed before a move counts as a drag; the increment is
		// the step of each scroll-back, e.g. 1.9 × density 2.0 = 3.8, truncated to 3 px.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Scroll about 1.9 dp at a time
		mScrollIncrement = (int)(1.9f * getResources().getDisplayMetrics().density);
	}
	
	private static final int LABEL_SCROLL_MESSAGE = 13;
	/**
	 * Each message moves the scroll one increment toward the origin and posts itself again after
	 * 18 ms, snapping to the origin once within one increment; with a 3 px step, an offset of 30
	 * takes 9 steps down to 3, then snaps.
	 */
	Handler mLabelScroller = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Integer offset = getMyScrollOffset();
			if (offset == null || Math.abs(offset) <= mScrollIncrement) {
				resetScroll();
			} else {
				if (offset < 0) {
					scrollBy(mScrollIncrement, 0);
				} else {
					scrollBy(-mScrollIncrement, 0);
				}
				Message newmsg = obtainMessage(LABEL_SCROLL_MESSAGE);
				mLabelScroller.sendMessageDelayed(newmsg, 18/*18 milliseconds*/);
			}
		}
	};
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		super.onTextChanged(text, start, before, after);
		refreshPreferences();
	}
	public void refreshPreferences() {
		// The check is needed because TextView's constructor can set text before this class's
		// field initializers run, so onTextChanged may arrive while mLabelScroller is still null.
		if (mLabelScroller != null)
			mLabelScroller.removeMessages(LABEL_SCROLL_MESSAGE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean animatedMarquee = prefs.getBoolean("marqueeAnimationEnabled", false);
		if (animatedMarquee) {
			setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// A repeat limit of -1 makes the marquee loop forever.
			setMarqueeRepeatLimit(-1);
			setOnTouchListener(null);
		} else {
			// The MARQUEE ellipsize constrains this to a single line; the label
			// doesn't animate and can be dragged by touch instead.
			setEllipsize(TextUtils.TruncateAt.MARQUEE);
			setMarqueeRepeatLimit(0);
			setOnTouchListener(this);
		}
		setHorizontalFadingEdgeEnabled(true);
		// Marquee scrolling only runs on a selected view, so selection is forced on in both modes.
		setSelected(true);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {	
	  // The shared Paint is changed by every pass, so the color and size are saved here; the color
	  // is restored for the fill pass and the size only after it, so later calls see the unscaled
	  // size.
	  int oldTextColor = this.getCurrentTextColor();
	  float oldTextSize = this.getTextSize();
	  Paint p = this.getPaint();
	
	  p.setAntiAlias(true);
	  // Every pass draws at 94% of the configured size, e.g. a 20 px size is drawn at 18.8 px.
	  p.setTextSize(oldTextSize * 0.94f);
	  
	  if (_shadowRadius > 0) {
		  p.setStyle(Paint.Style.FILL);
		  this.setTextColor(_shadowColor);
		  p.setShadowLayer(_shadowRadius, _shadowOffset, _shadowOffset, _shadowColor);
	      super.onDraw(canvas);
	      // Clears the shadow layer so the outline and fill passes draw without it.
	      p.setShadowLayer(0, 0, 0, 0);	      
	  }
	  
	  if (_strokeWidth > 0) {
		  // The round-capped, round-joined stroke outlines each glyph; since it is drawn before
		  // the fill, the fill covers the inner half of the stroke.
		  p.setStyle(Paint.Style.STROKE);
		  p.setStrokeWidth(_strokeWidth);
		  p.setStrokeCap(Paint.Cap.ROUND);
		  p.setStrokeJoin(Paint.Join.ROUND);
		  this.setTextColor(_strokeColor);
	      super.onDraw(canvas);
	  }
	  

	  this.setTextColor(oldTextColor);
	  // The stroke pass left the paint in STROKE mode, so FILL must be set again for the final
	  // pass.
	  p.setStyle(Paint.Style.FILL);
	  super.onDraw(canvas);
	  p.setTextSize(oldTextSize);
	}
	
	/**
	 * Pixels by which the first line runs past the view's width, or 0 when it fits or there is no
	 * layout; e.g. a 500 px line in a 320 px view gives 180, the drag limit.
	 */
	private int textOverflowAmount() {
		int overflow = 0;
		if ((getLayout()) != null) {
			int lineWidth = (int)getLayout().getLineWidth(0);
			if(lineWidth > getWidth()){
				overflow = lineWidth - getWidth();
			}
		}
		return overflow;
	}

	private void resetScroll() {
		// The left edge of the first line is the zero point that getMyScrollOffset measures from;
		// this needs a layout to exist.
		int origin = (int)getLayout().getLineLeft(0);
		scrollTo(origin, 0);
	}
	
	// Returns null if layout is missing; otherwise the horizontal scroll
	// relative to the origin of the first line.
	private Integer getMyScrollOffset() {
		Integer delta = null;
		Layout layout = getLayout();
		if (layout != null) {
			int originalX= (int)layout.getLineLeft(0);
			delta = getScrollX() - originalX;
		}
		return delta;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true only while a drag is active, consuming those moves; returning false
		// otherwise lets the normal click and long-press handling run.
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// Start of a touch
			mInitialX = (int)event.getX();
			mLastX = mInitialX;
			mDraggingLabel = false;
		} else if (action == MotionEvent.ACTION_UP ||
			action == MotionEvent.ACTION_CANCEL) {
			// After a drag ends, the label stays where it was left for two seconds before the
			// scroll-back handler starts.
			if (mDraggingLabel) {
				Message msg = mLabelScroller.obtainMessage(LABEL_SCROLL_MESSAGE);
				mLabelScroller.sendMessageDelayed(msg, 2000/*2 seconds*/);
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (mDraggingLabel) {
				int x = (int)event.getX();
				// Delta is positive when the finger moves left; a move is accepted only if the new
				// offset stays between 0 and the overflow, e.g. offset 170 plus delta 15 against
				// overflow 180 is refused, though mLastX still advances.
				int delta = mLastX - x;
				if (delta != 0) {
					mLastX = x;
					
					
					Integer offset = getMyScrollOffset();
					if (offset != null &&
						offset + delta >= 0 &&
						offset + delta <= textOverflowAmount()) {
						scrollBy(delta, 0);
					} else if (offset < 0) {
						// We scrolled too far the wrong direction; jump back into place
						resetScroll();
					}
				}
				return true;
			} else {
				// Before a drag, travel is measured from the down point; crossing the slop cancels
				// any pending scroll-back and the long press, and a drag starts only when the text
				// overflows.
				int deltaX = mInitialX - (int)event.getX();
				if (Math.abs(deltaX) > mTouchSlop) {
					// Start dragging
					mLabelScroller.removeMessages(LABEL_SCROLL_MESSAGE);
					if (getLayout() == null) {
						return false;
					}
					v.cancelLongPress();
					if (textOverflowAmount() > 0) {
						mDraggingLabel = true;
						return true;
					}
				}
			}
		}
		return false;
	}
}
