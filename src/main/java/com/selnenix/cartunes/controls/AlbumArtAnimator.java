package com.selnenix.cartunes.controls;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.albumart.AlbumArtUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Cross-fades album art on a CustomControl and zooms it between the small fixed bounds and the
 * large control area. The default artwork is always drawn at the small bounds underneath.
 */
public class AlbumArtAnimator {

    private static final int SHRINK = 1;
    private static final int GROW = 2;
    private static final int SHOW = 3;

    CustomControl mControl;
    Context mContext;

    BitmapDrawable mAlbum;
    private int mAlbumAlpha; // just to keep track of current value

    BitmapDrawable mDefaultAlbum;

    Rect mLargeAlbumBounds = new Rect();
    Rect mSmallAlbumBounds = new Rect();
    Rect mCurrentAlbumBounds; // set by animation

    ObjectAnimator mShowAnimator;
    ValueAnimator mGrowAnimator;
    ValueAnimator mShrinkAnimator;

    final List<ObjectAnimator> mHideAnimators = new ArrayList<ObjectAnimator>();

    /**
     * Runs delayed zoom and show steps on the thread that created this object, so callers can
     * cancel pending steps by message type.
     */
    private final Handler mDelayedAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHRINK:
                    animateAlbumScreen(false, "delayed");
                    break;
                case GROW:
                    animateAlbumScreen(true, "delayed");
                    break;
                case SHOW:
                    // By the time SHOW fires the old album is meant to have faded out, so any hide
                    // animators still listed are dropped and no longer drawn.
                    mHideAnimators.clear();
                    // A null target means setAlbum was given no album, so there is nothing to fade
                    // in.
                    if ((!mShowAnimator.isRunning()) && (mShowAnimator.getTarget() != null)) {
                        mShowAnimator.start();
                    }
                    break;
            }
        }
    };

    ValueAnimator.AnimatorUpdateListener mAlphaUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            if (animator.equals(mShowAnimator)) {
                // Only the show animator updates mAlbumAlpha; hide animators change the outgoing
                // drawable's alpha and just trigger a redraw.
                mAlbumAlpha = (Integer) mShowAnimator.getAnimatedValue();
            }
            mControl.postInvalidate();
        }
    };

    ValueAnimator.AnimatorUpdateListener mScaleUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            Rect largeBounds = mLargeAlbumBounds;
            Rect smallBounds = mSmallAlbumBounds;

            // Grow by the same amount on every side, based on the width difference
            int sizeChangeNeeded = (largeBounds.width() - smallBounds.width()) / 2;

            float scaleValue = (Float) animator.getAnimatedValue();
            // Scale 0 gives the small bounds and 1 the large bounds. Example: 0.5 with 200 per
            // side moves each edge outward by 100.
            int diffValue = (int) (sizeChangeNeeded * scaleValue);
            Rect newBounds = new Rect();
            newBounds.left = smallBounds.left - diffValue;
            newBounds.top = smallBounds.top - diffValue;
            newBounds.right = smallBounds.right + diffValue;
            newBounds.bottom = smallBounds.bottom + diffValue;

            setCurrentAlbumBounds(newBounds);
        }
    };

    Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animator) {
            // Grow and shrink share one scale listener, so starting one must cancel the other or
            // both would write the bounds.
            if (animator.equals(mGrowAnimator)) {
                mShrinkAnimator.cancel();
            } else if (animator.equals(mShrinkAnimator)) {
                mGrowAnimator.cancel();
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Removing here is a no-op for the grow, shrink and show animators, which are never in
            // the list.
            mHideAnimators.remove(animator);
            if (animator.equals(mShowAnimator) && mControl.isShowFullScreen()) {
                // The album finished fading in while in full screen mode, so zoom it up now
                animateAlbumScreen(true, "done fading in");
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            mHideAnimators.remove(animator);
        }
    };

    public AlbumArtAnimator(Context context, CustomControl control) {
        mContext = context;
        mControl = control;

        Bitmap defaultBitmap = AlbumArtUtils.getDefaultArtworkLarge(context);
        mDefaultAlbum = new BitmapDrawable(context.getResources(), defaultBitmap);

        // Targets the default drawable only until setAlbum retargets this animator at the real
        // album.
        mShowAnimator = ObjectAnimator.ofInt(mDefaultAlbum, "alpha", 0, 255);
        mShowAnimator.setDuration(1200);
        mShowAnimator.addUpdateListener(mAlphaUpdateListener);
        mShowAnimator.addListener(mAnimatorListener);

        // Grow and shrink from 0 to 1. Not really from 1/1.1 to 1.1/1 etc.
        mGrowAnimator = ValueAnimator.ofFloat(0, 1);
        mGrowAnimator.setDuration(600);
        mGrowAnimator.addUpdateListener(mScaleUpdateListener);
        mGrowAnimator.addListener(mAnimatorListener);

        // Grow and shrink from 0 to 1. Not really from 1/1.1 to 1.1/1 etc.
        mShrinkAnimator = ValueAnimator.ofFloat(1, 0);
        mShrinkAnimator.setDuration(600);
        mShrinkAnimator.addUpdateListener(mScaleUpdateListener);
        mShrinkAnimator.addListener(mAnimatorListener);
    }

    // TODO: this isn't clearly "bottom" but "accross" layers. Maybe more like showing default, combined with a few methods below
    public void drawBottomLayer(Canvas canvas) {

        mDefaultAlbum.draw(canvas); // draw DEFAULT art first

        // The album is drawn on the bottom layer only when it sits at the small size or is idle
        // outside full screen. Otherwise drawOverlayLayer draws it so it can cover other layers.
        if (isCurrentlySmall() || (!mControl.isShowFullScreen() && !isAnimating())) {
            // Skips recycled bitmaps because drawing one would throw.
            if ((mAlbum != null) && (mAlbumAlpha > 0) && !mAlbum.getBitmap().isRecycled()) {
                mAlbum.draw(canvas);
            }

            // now any albums that are being hidden
            if (mHideAnimators != null && mHideAnimators.size() > 0) {
                for (ObjectAnimator hideAnimator : mHideAnimators) {
                    BitmapDrawable d = (BitmapDrawable) hideAnimator.getTarget();
                    if (d != null && !d.getBitmap().isRecycled()) {
                        d.draw(canvas);
                    }
                }
            }
        }
    }

    public void drawOverlayLayer(Canvas canvas) {
        // Mirrors the drawBottomLayer condition so the album is drawn on exactly one of the two
        // layers.
        if (isCurrentlySmall()) {
            // Don't draw on small - already drawn to bottom layer
        } else if (mControl.isShowFullScreen() || isAnimating() || isCurrentlyLarge()) {

            if ((mAlbum != null) && (mAlbumAlpha > 0) && !mAlbum.getBitmap().isRecycled()) {
                mAlbum.draw(canvas);
            }

            // now any albums that are being hidden
            if (mHideAnimators != null && mHideAnimators.size() > 0) {
                for (ObjectAnimator hideAnimator : mHideAnimators) {
                    BitmapDrawable d = (BitmapDrawable) hideAnimator.getTarget();
                    if (d != null && !d.getBitmap().isRecycled()) {
                        d.draw(canvas);
                    }
                }
            }
        }
    }

    public boolean isOverlayOpaque() {
        // True only when a fully shown album is at rest and not small, so the caller may skip
        // drawing what lies beneath.
        return (mAlbumAlpha == 255) && (mAlbum != null) && !mShowAnimator.isRunning() && (mHideAnimators.size() == 0)
                && !isAnimating() && !isCurrentlySmall();
    }

    public boolean isAnimating() {
        return mGrowAnimator.isRunning() || mShrinkAnimator.isRunning();
    }

    public void setGeometry(int viewWidth, int viewHeight, Rect controlArea) {
        mLargeAlbumBounds.set(controlArea);
        // Fixed position
        mSmallAlbumBounds.top = (int) (viewHeight * 0.2675F);
        mSmallAlbumBounds.left = (int) (viewWidth * 0.2675F);
        mSmallAlbumBounds.bottom = (int) (viewHeight * 0.732F);
        mSmallAlbumBounds.right = (int) (viewWidth * 0.732F);

        if (mDefaultAlbum != null) {
            mDefaultAlbum.setBounds(mSmallAlbumBounds);
        }

        if (mAlbum != null) {
            if (mControl.isShowFullScreen()) {
                setCurrentAlbumBounds(mLargeAlbumBounds);
            } else {
                setCurrentAlbumBounds(mSmallAlbumBounds);
            }
        }
    }

    public void setAlbum(BitmapDrawable newAlbum) {
        if (newAlbum != null) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "***** setAlbum: NEW ALBUM");
        } else {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "***** setAlbum: NO ALBUM");
        }

        mDelayedAnimationHandler.removeMessages(GROW);
        mDelayedAnimationHandler.removeMessages(SHRINK);
        mDelayedAnimationHandler.removeMessages(SHOW);

        // Within 2 s of resume the new album appears at once with no cross-fade, and grows again
        // if in full screen.
        if (System.currentTimeMillis() - mControl.getLastResumeTime() < 2000) {
            mAlbum = newAlbum;
            mAlbumAlpha = 255;
            mHideAnimators.clear();
            setCurrentAlbumBounds(mSmallAlbumBounds);
            if (newAlbum != null) {
                newAlbum.setAlpha(255);
            }
            if (mControl.isShowFullScreen()) {
                animateAlbumScreen(true, "fresh start");
            } // if ! full screen we don't have to change anything
        } else {
            // Clearing the target stops the old album from being faded in while it is being
            // hidden.
            mShowAnimator.cancel();
            mShowAnimator.setTarget(null);

            if ((mAlbum != null) && (mAlbumAlpha > 0)) {
                // Fades out from the current alpha, so an album that was only partly shown does
                // not jump to full opacity first.
                ObjectAnimator newHideAnimator = ObjectAnimator.ofInt(mAlbum, "alpha", mAlbumAlpha, 0);
                newHideAnimator.setDuration(1200);
                newHideAnimator.addUpdateListener(mAlphaUpdateListener);
                newHideAnimator.addListener(mAnimatorListener);
                newHideAnimator.start();
                mHideAnimators.add(newHideAnimator);
            }

            mAlbum = newAlbum;
            mAlbumAlpha = 0;

            mShowAnimator.setTarget(newAlbum);
            if (newAlbum != null) {
                newAlbum.setAlpha(0);
                // Uses the outgoing album's bounds so the new one appears where the old one was
                // while the shrink runs; with none yet, it starts small.
                newAlbum.setBounds(mCurrentAlbumBounds != null ? mCurrentAlbumBounds : mSmallAlbumBounds);
                animateAlbumScreen(false, "starting new album");
                // Start showing the new album after what's hiding stops
                Message showMsg = mDelayedAnimationHandler.obtainMessage(SHOW);
                if (mHideAnimators.size() == 0) {
                    mDelayedAnimationHandler.sendMessageDelayed(showMsg, 0);
                } else {
                    // 2 s gives the 1.2 s hide time to finish before the fade-in starts.
                    mDelayedAnimationHandler.sendMessageDelayed(showMsg, 2000);
                }
            } else {
                animateAlbumScreen(false, "no new album");
            }
        }
    }

    void setCurrentAlbumBounds(Rect bounds) {
        // Copies the bounds because callers pass the shared mSmallAlbumBounds and
        // mLargeAlbumBounds, which setGeometry changes in place.
        mCurrentAlbumBounds = new Rect(bounds);
        if (mAlbum != null) {
            mAlbum.setBounds(bounds);
        }
        if (mHideAnimators != null && mHideAnimators.size() > 0) {
            for (ObjectAnimator hideAnimator : mHideAnimators) {
                Drawable d = (Drawable) hideAnimator.getTarget();
                if (d != null) {
                    d.setBounds(bounds);
                }
            }
        }
        mControl.invalidate();
    }

    /**
     * Regardless of zoomed state, tell us whether it's about the same size as the 'large' bounds
     * 
     * @return whether current size is about the same as large (fullscreen) size
     */
    boolean isCurrentlyLarge() {
        boolean isLarge = false;
        if (!isAnimating() && (mCurrentAlbumBounds != null)) {
            Rect largeBounds = mLargeAlbumBounds;
            Rect currBounds = mCurrentAlbumBounds;
            // A 10 px tolerance absorbs the rounding from the int cast in the scale listener.
            // During an animation this always returns false.
            isLarge = (Math.abs(largeBounds.width() - currBounds.width()) < 10);
        }
        return isLarge;
    }

    /**
     * Regardless of zoomed state, tell us whether it's about the same size as the 'small' bounds
     * 
     * @return whether current size is about the same as small (non-fullscreen) size
     */
    boolean isCurrentlySmall() {
        boolean isSmall = false;
        if (!isAnimating() && (mCurrentAlbumBounds != null)) {
            Rect smallBounds = mSmallAlbumBounds;
            Rect currBounds = mCurrentAlbumBounds;
            isSmall = (Math.abs(smallBounds.width() - currBounds.width()) < 10);
        }
        return isSmall;
    }

    /**
     * Schedule a zoom into fullscreen or out of fullscreen after the given delay.
     * 
     * @param toFullScreen
     */
    void animateAlbumScreen(boolean toFullScreen, long startDelay, String reason) {
        Message zoomMsg;
        if (toFullScreen) {
            // Replace any pending grow
            zoomMsg = mDelayedAnimationHandler.obtainMessage(GROW);
            // The message is obtained before removeMessages, but it is not queued yet, so
            // removeMessages does not affect it.
            mDelayedAnimationHandler.removeMessages(GROW);
        } else {
            // Replace any pending shrink
            zoomMsg = mDelayedAnimationHandler.obtainMessage(SHRINK);
            mDelayedAnimationHandler.removeMessages(SHRINK);
        }
        mDelayedAnimationHandler.sendMessageDelayed(zoomMsg, startDelay);
    }

    /**
     * Zoom into fullscreen or out of fullscreen with an animated scale. Even if at the same size it may be in the
     * middle of a hide animation, so only reset to small if there is no visible album and no hide animators.
     */
    void animateAlbumScreen(boolean toFullScreen, String reason) {
        mDelayedAnimationHandler.removeMessages(GROW);
        mDelayedAnimationHandler.removeMessages(SHRINK);

        // Animates only when something is visible or fading out. Otherwise it snaps to small so
        // the next album starts from there.
        if (((mAlbum != null) && (mAlbumAlpha != 0)) || (mHideAnimators.size() != 0)) {
            if ((toFullScreen && ((mAlbum == null) || (mAlbumAlpha == 0) || mGrowAnimator.isRunning() || isCurrentlyLarge()))) {
                // no visible album, or we're already zooming or already
                // large
            } else if (!toFullScreen && (mShrinkAnimator.isRunning() || isCurrentlySmall())) {
                // We're alread zooming or already
                // small
            } else {
                float startingScaleValue;
                if (toFullScreen) {
                    if (mShrinkAnimator.isRunning()) {
                        // we're shrinking so start growing from where we are
                        startingScaleValue = (Float) mShrinkAnimator.getAnimatedValue();
                    } else {
                        startingScaleValue = 0;
                    }
                    mGrowAnimator.setFloatValues(startingScaleValue, 1);
                    mGrowAnimator.start();
                } else {
                    if (mGrowAnimator.isRunning()) {
                        // we're growing so start shrinking from where we are
                        startingScaleValue = ((Float) mGrowAnimator.getAnimatedValue()).floatValue();
                    } else {
                        startingScaleValue = 1;
                    }
                    mShrinkAnimator.setFloatValues(startingScaleValue, 0);
                    mShrinkAnimator.start();
                }
            }
        } else {
            setCurrentAlbumBounds(mSmallAlbumBounds);
        }
    }

}
