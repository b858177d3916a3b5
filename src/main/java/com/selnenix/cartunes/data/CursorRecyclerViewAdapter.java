/*
 * Adapts a Cursor to a RecyclerView. Item count, stable ids, binding and fast-scroll section
 * titles all move the cursor to the row for a position and hand it to the subclass's abstract
 * methods. mDataValid gates every read. swapCursor and the cursor's own change notices keep
 * mDataValid, the observer registration and the _id column index in step with the current cursor.
 */
package com.selnenix.cartunes.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

import com.selnenix.cartunes.view.FastScroller;

/**
 * RecyclerView adapter over a Cursor, with stable ids from its _id column. An adapter made with a
 * header id shows one extra row at position 0 (bound by onBindViewHolderHeader) and the cursor's
 * rows after it.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements FastScroller.FastScrollSectionTitle {

    private Cursor mCursor;
    /**
     * False with no cursor or after the cursor reports invalidation; the item count is then 0 and
     * binding throws.
     */
    protected boolean mDataValid;
    private int mRowIdColumn;
    private final boolean mHasHeader;
    private final long mHeaderId;
    /**
     * Registered on exactly the current cursor, so only its changes refresh the list.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // An invalidated cursor shows as an empty list until a change or a new cursor arrives.
            mDataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this(cursor, false, -1);
    }

    public CursorRecyclerViewAdapter(Context context, Cursor cursor, long headerId) {
        this(cursor, true, headerId);
    }

    private CursorRecyclerViewAdapter(Cursor cursor, boolean hasHeader, long headerId) {
        mHasHeader = hasHeader;
        mHeaderId = headerId;
        mCursor = cursor;
        mDataValid = cursor != null;
        // Fails at once when the cursor lacks an _id column, which the item ids need.
        mRowIdColumn = mDataValid ? cursor.getColumnIndexOrThrow("_id") : -1;
        if (mDataValid) {
            cursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    private int getHeaderCount() {
        return mHasHeader ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        if (mDataValid) {
            // With a header, 10 cursor rows give 11 items.
            return mCursor.getCount() + getHeaderCount();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        if (mHasHeader && position == 0) {
            return mHeaderId;
        }
        // Shifts past the header: with a header, position 3 reads cursor row 2.
        if (mDataValid && mCursor.moveToPosition(position - getHeaderCount())) {
            return mCursor.getLong(mRowIdColumn);
        }
        // Also 0 when the cursor cannot reach the row.
        return 0;
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor, int position);

    /**
     * Binds the header row; only adapters made with a header id get it.
     */
    public void onBindViewHolderHeader(VH viewHolder, long headerId) {
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (mHasHeader && position == 0) {
            onBindViewHolderHeader(viewHolder, mHeaderId);
            return;
        }
        if (!mCursor.moveToPosition(position - getHeaderCount())) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // Passes the adapter position, not the cursor row, so subclasses with a header must
        // subtract one themselves.
        onBindViewHolder(viewHolder, mCursor, position);
    }

    /**
     * Takes the new cursor and returns the old one, which is not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            // Returns null, the same answer as when no cursor was held before.
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    public abstract String getSectionTitle(Cursor cursor);

    @Override
    public String getSectionTitle(int position) {
        // With a header, position 0 moves to row -1, which fails, so the header row has no section
        // title.
        if (mDataValid && mCursor.moveToPosition(position - getHeaderCount())) {
            return getSectionTitle(mCursor);
        }
        return null;
    }

    @Override
    public boolean showSectionTitle() {
        return true;
    }
}
