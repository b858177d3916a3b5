/*
 * Pauses the shared Universal Image Loader ImageLoader while a RecyclerView is dragged or
 * settling, each optional through a constructor flag. It resumes the loader when scrolling goes
 * idle.
 */
package com.selnenix.cartunes.utils;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class RecyclerPauseOnScrollListener extends RecyclerView.OnScrollListener {

    private final boolean pauseWhileDragging;
    private final boolean pauseWhileSettling;

    private ImageLoader imageLoader;

    public RecyclerPauseOnScrollListener(boolean pauseWhileDragging, boolean pauseWhileSettling) {
        this.pauseWhileDragging = pauseWhileDragging;
        this.pauseWhileSettling = pauseWhileSettling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int scrollState) {
        // The loader singleton is fetched lazily on the first scroll-state change rather than in
        // the constructor.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        if (imageLoader != null) {
            switch (scrollState) {
                // Idle calls resume even when neither flag is set, so a pause made anywhere else
                // is also lifted once scrolling stops.
                case RecyclerView.SCROLL_STATE_IDLE:
                    imageLoader.resume();
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    if (pauseWhileDragging) {
                        imageLoader.pause();
                    }
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    if (pauseWhileSettling) {
                        imageLoader.pause();
                    }
                    break;
            }
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // no-op
    }
}
