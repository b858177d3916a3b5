package com.selnenix.cartunes.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selnenix.cartunes.albumart.AlbumArtManager;
import com.selnenix.cartunes.fragments.AbstractMarketDetailFragment;
import com.selnenix.cartunes.store.StoreItem;
import com.selnenix.cartunes.themes.ThemeManager;

/**
 * Detail screen for the StoreItem in the "item" extra (sent by MarketRow, and again when a theme
 * is applied and the screen restarts). The detail fragment brings its own toolbar.
 */
public class MarketDetailActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Applied on every start, so a restart after choosing a theme shows the new one.
		ThemeManager.getInstance().applyTheme(this);
		super.onCreate(savedInstanceState);
		// The theme cards load their pictures through the image loader, which may not be set up
		// yet when the process starts on this screen.
		AlbumArtManager.initImageLoader(getApplication());

		if (savedInstanceState == null)
		{
			// The item is read only on first creation. A restored fragment keeps its own.
			StoreItem item = (StoreItem) getIntent().getSerializableExtra("item");
			// The fragment goes straight into the content view. No layout is set, because the
			// fragment brings its own toolbar.
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, AbstractMarketDetailFragment.newInstance(item))
				.commit();
		}
	}
}
