/*
 * A touch strip beside a grid RecyclerView that jumps the list to the item matching the finger's
 * vertical position. It can also show a bubble with the first letter of the current section.
 * setRecyclerView must be called before any touch, because onTouchEvent reads the adapter and the
 * GridLayoutManager stored there, and onSizeChanged supplies the height used to turn a y
 * coordinate into a ratio. Down and move events go through setRecyclerViewPosition, which scrolls
 * only when the target index changes and then places the bubble through updateBubble. Any other
 * action hides the bubble and resets the gesture state.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.themes.ThemeManager;

public class FastScroller extends LinearLayout {

    public interface FastScrollSectionTitle {
        boolean showSectionTitle();

        String getSectionTitle(int position);
    }

    TextView mBubble;
    GridLayoutManager mGridLayoutManager;
    boolean mIsBubbleTop;
    GradientDrawable mScrollBubbleBottom;
    GradientDrawable mScrollBubbleTop;
    FastScrollSectionTitle mSectionTitle;
    private int height;
    /**
     * lastY and lastScrollTarget use -1 to mean that no gesture is in progress, and both return to
     * -1 when a gesture ends.
     */
    private float lastY = -1;

    private int lastScrollTarget = -1;

    private RecyclerView recyclerView;

    private int mSmoothScrollRange = 8;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setClipChildren(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.fastscroller, this);

        mBubble = (TextView) findViewById(R.id.bubble);
        mBubble.setVisibility(GONE);

        mScrollBubbleTop = (GradientDrawable) getResources().getDrawable(R.drawable.fast_scroller_bubble_top);
        mScrollBubbleBottom = (GradientDrawable) getResources().getDrawable(R.drawable.fast_scroller_bubble_bottom);

        ThemeManager themeManager = ThemeManager.getInstance();
        if (themeManager != null) {
            int themeAccentColor = themeManager.getAccentColorValue();
            mScrollBubbleTop.setColor(themeAccentColor);
            mScrollBubbleBottom.setColor(themeAccentColor);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean touchHandled = true;

        final int action = event.getAction();
        // The bubble is hidden when there are fewer than three times as many items as the layout
        // manager has children. For example, 20 children and 50 items gives 50 < 60, so it is
        // hidden, but the touch still scrolls. Otherwise it appears on move events only while the
        // title provider asks for it.
        if (recyclerView.getAdapter().getItemCount() < mGridLayoutManager.getChildCount() * 3) {
            mBubble.setVisibility(GONE);
        } else if (mSectionTitle != null && mSectionTitle.showSectionTitle() && action == MotionEvent.ACTION_MOVE) {
            if (mBubble.getVisibility() != VISIBLE) {
                mBubble.setVisibility(VISIBLE);
            }
        } else if ((mSectionTitle == null || !mSectionTitle.showSectionTitle()) && mBubble.getVisibility() == VISIBLE) {
            mBubble.setVisibility(GONE);
        }

        boolean shouldScroll = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        if (shouldScroll) {
            // While lastY is at most 0, as it is at the start of a gesture, the event always tries
            // to scroll. After that, any change in y tries again. lastY advances only when the
            // target index actually changed.
            if (lastY <= 0 || Math.abs(event.getY() - lastY) > 0) {
                final boolean hasScrolled = setRecyclerViewPosition(event.getY(), action == MotionEvent.ACTION_DOWN);
                if (hasScrolled) {
                    lastY = event.getY();
                }
            }
        } else {
            // No longer scrolling
            mBubble.setVisibility(GONE);
            lastY = -1;
            lastScrollTarget = -1;

            // Only non-scroll actions such as up or cancel reach LinearLayout's handler. Down and
            // move always report the event as handled, so this view keeps receiving the rest of
            // the gesture.
            touchHandled = super.onTouchEvent(event);
        }
        return touchHandled;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            mGridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The cast needs the RecyclerView to use a GridLayoutManager. Grids of two or fewer
            // columns get a range of 15 and wider grids get 8.
            if (mGridLayoutManager.getSpanCount() <= 2) {
                mSmoothScrollRange = 15;
            } else {
                mSmoothScrollRange = 8;
            }
        }
    }

    public void setSectionTitle(FastScrollSectionTitle sectionTitleProvider) {
        this.mSectionTitle = sectionTitleProvider;
    }

    /**
     * The letter comes from the section title of the first visible item. The title is trimmed and
     * upper-cased, a leading THE, AN or A is removed in that order, and the first letter or digit
     * is used. For example, "  the rain song " becomes "RAIN SONG" and then "R". If no letter or
     * digit remains, the bubble text is set to null.
     */
    private void updateBubble(float y, float scrollRatio) {
        if (mSectionTitle != null && mSectionTitle.showSectionTitle() && mBubble.getVisibility() == VISIBLE) {
            final int firstItemIndex = mGridLayoutManager.findFirstVisibleItemPosition();
            if (firstItemIndex >= 0) {
                String title = mSectionTitle.getSectionTitle(firstItemIndex);
                String sectionTitle = null;
                if (title != null) {
                    title = title.trim().toUpperCase();
                    if (title.startsWith("THE ")) {
                        title = title.substring(4);
                    }
                    if (title.startsWith("AN ")) {
                        title = title.substring(3);
                    }
                    if (title.startsWith("A ")) {
                        title = title.substring(2);
                    }
                    for (int i = 0; i < title.length(); i++) {
                        char c = title.charAt(i);
                        if (Character.isLetterOrDigit(c) && sectionTitle == null) {
                            sectionTitle = String.valueOf(c);
                            break;
                        }
                    }
                }
                mBubble.setText(sectionTitle);

                // Move bubble depending on where the scroller is
                boolean isBubbleTop = y < mBubble.getHeight() * 1.3f;
                if (isBubbleTop && !mIsBubbleTop) {
                    mBubble.setY(y + mBubble.getHeight() * .4f);
                    mBubble.setBackgroundDrawable(mScrollBubbleTop);
                    mIsBubbleTop = true;
                } else if (!isBubbleTop && mIsBubbleTop) {
                    mBubble.setY(y - mBubble.getHeight() * 1.2f);
                    mBubble.setBackgroundDrawable(mScrollBubbleBottom);
                    mIsBubbleTop = false;
                }

                // The bubble is placed again on every call, so it follows the finger even when its
                // side has not changed.
                if (isBubbleTop) {
                    mBubble.setY(y + mBubble.getHeight() * .4f);
                } else if (!isBubbleTop) {
                    mBubble.setY(y - mBubble.getHeight() * 1.2f);
                }
            }
        }
    }

    private boolean setRecyclerViewPosition(float y, boolean isTouchDown) {
        boolean scroll = false;
        if (recyclerView != null) {
            final int itemCount = recyclerView.getAdapter().getItemCount();
            final float scrollRatio = y / height;

            // Example: with 200 items and a height of 1000, y = 250 gives a ratio of 0.25 and a
            // target of 50. A y at or past the bottom gives 200 or more, which is clamped to 199,
            // and a negative y clamps to 0.
            int targetPos = (int) (itemCount * scrollRatio);
            targetPos = getValueInRange(0, itemCount - 1, targetPos);

            // Scrolling and the bubble update happen only when the target index changes. Finger
            // movement within one item's band does nothing and returns false, so lastY stays where
            // it was.
            if (targetPos != lastScrollTarget) {
                recyclerView.scrollToPosition(targetPos);
                updateBubble(y, scrollRatio);
                lastScrollTarget = targetPos;
                scroll = true;
            }
        }

        return scroll;
    }

    /**
     * Clamp and return a given {@code value} in the inclusive range described
     * by {@code minimum} and {@code maximum}. If {@code value} falls
     * outside of this range, the nearest range extreme is returned:
     * <ul>
     * <li>{@code getValueInRange(0, 15, 8) => 8}</li>
     * <li>{@code getValueInRange(5, 12, 3) => 5}</li>
     * <li>{@code getValueInRange(19, 21, 0) => 19}</li>
     * </ul>
     *
     * @param minimum Lowest acceptable return value.
     * @param maximum Greatest acceptable return value.
     * @param value   Value to constrain to a minimum and maximum.
     * @return Nearest value within the range described.
     */
    private int getValueInRange(int minimum, int maximum, int value) {
        int min = Math.max(minimum, value);
        return Math.min(min, maximum);
    }
}
