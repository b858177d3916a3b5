/*
 * Loads the device's music tracks from MediaStore through a loader into a RecyclerView adapter and
 * returns one of them to the caller. A selection through setSelected stores the track id, enables
 * OK and starts a preview MediaPlayer. OK then answers with that id as a content URI. Each new
 * selection and onStop release the previous player first, so at most one preview exists at a time.
 */
package com.selnenix.cartunes.activities;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.MusicChooserCursorAdapter;
import com.selnenix.cartunes.fragments.TrackListFragment;
import com.selnenix.cartunes.themes.ThemeManager;

import java.io.IOException;

/**
 * Picks one track for another app (GET_CONTENT or PICK of audio). A tapped track plays as a
 * preview; OK answers with the track's content URI, cancel with nothing.
 */
public class MusicChooser extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	private MusicChooserCursorAdapter mAdapter;
	private Button mOkButton;
	private MediaPlayer mPreviewPlayer;
	/**
	 * Id of the selected track; -1 means none, which keeps OK disabled.
	 */
	private long mSelectedId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ThemeManager.getInstance().applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_chooser);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new MusicChooserCursorAdapter(this);
		recyclerView.setAdapter(mAdapter);

		mOkButton = (Button) findViewById(R.id.okButton);
		// OK stays off until setSelected receives an id of 0 or more, so the result never carries
		// -1.
		mOkButton.setEnabled(false);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appends the id to the external audio URI; for example, id 42 gives that URI
				// followed by /42.
				setResult(RESULT_OK, new Intent().setData(
						ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mSelectedId)));
				finish();
			}
		});
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Selects a track and plays it as a preview; (null, null, -1) clears the selection.
	 */
	public void setSelected(String track, String artist, long id)
	{
		// Releases the previous preview before anything else, so switching tracks never leaves two
		// players running.
		stopPreview();
		mSelectedId = id;
		mOkButton.setEnabled(id >= 0);
		if (id >= 0) {
			try {
				mPreviewPlayer = new MediaPlayer();
				mPreviewPlayer.setDataSource(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
				mPreviewPlayer.prepare();
				mPreviewPlayer.start();
			} catch (IOException e) {
				// an unreadable file still can be chosen, it just plays no preview
				CarTunesApp.log(CarTunesApp.LogLevel.WARN, "MusicChooser preview failed", e);
				// Releases the half-built player so isPlaying reports false; the selection and OK
				// remain.
				stopPreview();
			}
		}
		// the play indicator moves to the selected row
		mAdapter.notifyDataSetChanged();
	}

	public boolean isPlaying()
	{
		return mPreviewPlayer != null && mPreviewPlayer.isPlaying();
	}

	private void stopPreview()
	{
		if (mPreviewPlayer != null) {
			mPreviewPlayer.release();
			mPreviewPlayer = null;
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Only the preview stops here; mSelectedId is kept, so OK still answers with the chosen
		// track.
		stopPreview();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Uses the same columns as the track lists, keeps only rows flagged as music, and sorts by
		// title.
		return new CursorLoader(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TrackListFragment.TRACK_COLS,
				MediaStore.Audio.Media.IS_MUSIC + " = 1", null, MediaStore.Audio.Media.TITLE);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// The CursorLoader owns the cursors and closes the old one, so the old cursor returned
		// here is dropped.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Empties the adapter before the loader closes the cursor it was reading.
		mAdapter.swapCursor(null);
	}
}
