package com.selnenix.cartunes.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.albumart.AlbumArtManager;
import com.selnenix.cartunes.fragments.MarketFragment;
import com.selnenix.cartunes.themes.ThemeManager;

/**
 * The store screen: a toolbar over MarketFragment. Opened from the settings and the drawer.
 */
public class MarketActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before the views are made.
		ThemeManager.getInstance().applyTheme(this);
		super.onCreate(savedInstanceState);
		// The theme cards load their pictures through the image loader, which may not be set up
		// yet when the process starts on this screen.
		AlbumArtManager.initImageLoader(getApplication());
		// This reuses the settings layout, which provides the toolbar and fragment_container.
		setContentView(R.layout.activity_generic);
		GenericActivity.setToolbar(this, (Toolbar) findViewById(R.id.my_toolbar), true);

		// After recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null)
		{
			// Goes through the support fragment manager, unlike the framework one GenericActivity
			// uses.
			getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, new MarketFragment())
				.commit();
		}
	}
}
