package com.selnenix.cartunes.activities;

import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.row;
import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MusicChooserTest
{
	private long mB1;
	private MusicChooser mChooser;

	@Before
	public void setUp()
	{
		MediaStoreStandIn.addTrack("/music/a1.mp3", "Alpha One", "Aurora", "Dawn", 1, 60000);
		// Only the second track's id is kept, because it is the one the first test chooses and
		// expects back.
		mB1 = MediaStoreStandIn.addTrack("/music/b1.mp3", "Blue Night", "Borealis", "Dusk", 1, 60000);
		mChooser = Robolectric.buildActivity(MusicChooser.class,
				new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*")).setup().get();
	}

	@Test
	public void chosenTrackIsAnsweredAsItsContentUri() throws Exception
	{
		RecyclerView list = (RecyclerView) mChooser.findViewById(R.id.recyclerView);
		// Waiting for a row first means the OK check runs on a filled list, not before the loader
		// has shown any track.
		row(list, "Alpha One");
		assertFalse(mChooser.findViewById(R.id.okButton).isEnabled());

		tap(list, "Blue Night");
		assertTrue("the chosen track plays as a preview", mChooser.isPlaying());
		mChooser.findViewById(R.id.okButton).performClick();

		ShadowActivity shadow = shadowOf(mChooser);
		assertTrue(mChooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The answer is the external audio content URI with Blue Night's id appended, not a file
		// path.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mB1), shadow.getResultIntent().getData());
	}

	@Test
	public void cancelAnswersNothing() throws Exception
	{
		tap((RecyclerView) mChooser.findViewById(R.id.recyclerView), "Blue Night");
		mChooser.findViewById(R.id.cancelButton).performClick();

		assertTrue(mChooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mChooser).getResultCode());
		assertNull(shadowOf(mChooser).getResultIntent());
	}
}
