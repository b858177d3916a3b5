package com.selnenix.cartunes.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.CursorRecyclerViewAdapter;
import com.selnenix.cartunes.utils.RecyclerPauseOnScrollListener;
import com.selnenix.cartunes.view.FastScroller;

/**
 * One tab of the media library: a grid (or, with the "isListMode" argument, a list) of what the
 * subclass's loader finds, with a fast scroller beside it.
 */
public abstract class AbstractMediaLibraryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	protected Context mContext;
	/**
	 * Created in onCreateView. The loader callbacks use it, so the loader starts only afterwards.
	 */
	private CursorRecyclerViewAdapter<?> mAdapter;

	public abstract int getCursorLoaderId();

	public abstract CursorRecyclerViewAdapter<?> createAdapter();

	/**
	 * Sets the "isListMode" argument that isListLayout reads.
	 */
	static <T extends AbstractMediaLibraryFragment> T withListMode(T fragment, boolean isListMode)
	{
		// Not retained. The list mode lives in the arguments, which survive recreation.
		fragment.setRetainInstance(false);
		Bundle args = new Bundle();
		args.putBoolean("isListMode", isListMode);
		fragment.setArguments(args);
		return fragment;
	}

	public boolean isListLayout()
	{
		// Without arguments the tab is a grid.
		return getArguments() != null && getArguments().getBoolean("isListMode", false);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.media_library_fragment, container, false);
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

		// FastScroller needs a GridLayoutManager; a list is a grid of one column. Cards take about
		// 160dp each, and at least two fit side by side.
		int spanCount = isListLayout() ? 1 : Math.max(2, getResources().getConfiguration().screenWidthDp / 160);
		// For example, 360dp gives 2 columns and 800dp gives 5. Below 320dp it stays at 2.
		recyclerView.setLayoutManager(new GridLayoutManager(mContext, spanCount));
		mAdapter = createAdapter();
		recyclerView.setAdapter(mAdapter);
		// album art loading waits while a fling settles
		recyclerView.addOnScrollListener(new RecyclerPauseOnScrollListener(false, true));

		FastScroller fastScroller = (FastScroller) rootView.findViewById(R.id.fastScroller);
		fastScroller.setRecyclerView(recyclerView);
		fastScroller.setSectionTitle(mAdapter);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so onLoadFinished finds the adapter. initLoader reuses a loader
		// that already has this id.
		getLoaderManager().initLoader(getCursorLoaderId(), null, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the cursor the loader is about to close.
		mAdapter.swapCursor(null);
	}
}
