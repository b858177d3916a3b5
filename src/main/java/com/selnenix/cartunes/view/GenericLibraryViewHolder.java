/*
 * Base ViewHolder for library list rows. It looks up optional sub-views by id (single-line text,
 * the two-line layout, album art, play indicator and popup button) and sends clicks on the row and
 * on its popup button to the subclass's clickedView and clickedPopupMenu. Most setters check for a
 * missing view, so a row layout can leave some of these ids out. The popup button, and both lines
 * in the two-line setText, are used without a check, so every layout needs those.
 */
package com.selnenix.cartunes.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.albumart.AlbumArtLazyViewInterface;

public abstract class GenericLibraryViewHolder extends RecyclerView.ViewHolder {

    ImageView mPlayIndicator;

    AlbumArtLazyViewInterface mAlbumArtView;

    private ViewGroup mMultiLineLayout;
    private TextView mMultiLineText1;
    private TextView mMultiLineText2;

    private TextView mSingleLineText;

    private View mPopupButton;

    public GenericLibraryViewHolder(final View itemView) {
        super(itemView);

        mMultiLineLayout = (ViewGroup) itemView.findViewById(R.id.multi_line_layout);
        mMultiLineText1 = (TextView) itemView.findViewById(R.id.line1);
        mMultiLineText2 = (TextView) itemView.findViewById(R.id.line2);

        mSingleLineText = (TextView) itemView.findViewById(R.id.single_line_text);

        mAlbumArtView = (AlbumArtLazyViewInterface) itemView.findViewById(R.id.albumart);
        mPlayIndicator = (ImageView) itemView.findViewById(R.id.play_indicator);

        mPopupButton = itemView.findViewById(R.id.popup_menu);

        // When the row has a clickable_view child, only that child takes clicks; otherwise the
        // whole item view is clickable.
        View clickableView = itemView.findViewById(R.id.clickable_view);
        if (clickableView == null) {
            clickableView = itemView;
        }
        clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedView(v);
            }
        });
        // The popup listener is installed through the public setter, so a caller can replace it
        // later. The setter dereferences mPopupButton, so each layout used with this holder needs
        // a popup_menu view.
        setPopupClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedPopupMenu(v);
            }
        });

    }

    public abstract void clickedView(View v);

    public abstract void clickedPopupMenu(View v);

    /**
     * A TextView with marquee ellipsizing scrolls only while it is selected, so this switches the
     * marquee of whichever text views the layout has.
     */
    public void setMarquee(boolean isMarqueeable) {
        if (mSingleLineText != null) {
            mSingleLineText.setSelected(isMarqueeable);
        }
        if (mMultiLineText1 != null) {
            mMultiLineText1.setSelected(isMarqueeable);
        }
        if (mMultiLineText2 != null) {
            mMultiLineText2.setSelected(isMarqueeable);
        }
    }

    public void hidePopupMenu() {
        mPopupButton.setVisibility(View.GONE);
    }

    /**
     * Switches the row to two-line mode by hiding the single line and showing the container and
     * both lines. A holder is reused across rows, so each setText variant resets visibility that
     * the other may have changed.
     */
    public void setText(String line1, String line2) {
        if (mSingleLineText != null) {
            mSingleLineText.setVisibility(ViewGroup.GONE);
        }
        if (mMultiLineLayout != null) {
            mMultiLineLayout.setVisibility(ViewGroup.VISIBLE);
        }
        mMultiLineText1.setVisibility(View.VISIBLE);
        mMultiLineText2.setVisibility(View.VISIBLE);
        mMultiLineText1.setText(line1);
        mMultiLineText2.setText(line2);
    }

    /**
     * If the layout has a dedicated single-line view, it is shown and the two-line container is
     * hidden. Otherwise the first line of the pair carries the text and the second line is hidden.
     */
    public void setText(String line1) {
        if (mSingleLineText != null) {
            mSingleLineText.setVisibility(View.VISIBLE);
            mSingleLineText.setText(line1);

            if (mMultiLineLayout != null) {
                mMultiLineLayout.setVisibility(ViewGroup.GONE);
            }
        } else {
            mMultiLineText1.setText(line1);
            if (mMultiLineText2 != null) {
                mMultiLineText2.setVisibility(ViewGroup.GONE);
            }
        }
    }

    public void setPopupClickListener(View.OnClickListener onPopupClick) {
        mPopupButton.setOnClickListener(onPopupClick);
    }

    public AlbumArtLazyViewInterface getAlbumArtView() {
        return mAlbumArtView;
    }

    /**
     * The animation runs only while playing; when paused, the indicator stays visible but still.
     * The marquee is turned on in both cases. Nothing happens if the layout has no play_indicator.
     */
    public void showPlayIndicator(Animation animation, boolean isPlaying) {
        if (mPlayIndicator != null) {
            mPlayIndicator.setVisibility(View.VISIBLE);

            setMarquee(true);
            if (isPlaying) {
                mPlayIndicator.startAnimation(animation);
            } else {
                mPlayIndicator.clearAnimation();
            }
        }
    }

    /**
     * Reverses showPlayIndicator by turning the marquee off, hiding the indicator and clearing its
     * animation.
     */
    public void hidePlayIndicator() {
        if (mPlayIndicator != null) {
            setMarquee(false);
            mPlayIndicator.setVisibility(View.GONE);
            mPlayIndicator.clearAnimation();
        }
    }
}
