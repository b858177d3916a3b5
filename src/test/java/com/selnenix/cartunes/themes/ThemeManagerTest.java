package com.selnenix.cartunes.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

	/**
	 * A theme saved as the current one is read at the next start, applied to an
	 * activity, and the player screen shows its text colours, icon set and background.
	 */
	@Test
	public void savedThemeShowsOnThePlayer() {
		Application app = RuntimeEnvironment.getApplication();
		// Saved before create(), which reads it at start.
		CarTunesApp.setPref(app, ThemeManager.THEME_PREF_KEY, "theme_chrome_cherry");
		ThemeManager.create(app, null);

		AppCompatActivity activity = openPlayer();

		TextView track = (TextView) activity.findViewById(R.id.trackname);
		TextView artist = (TextView) activity.findViewById(R.id.artistname);
		assertEquals(0xFFFFFFFF, track.getCurrentTextColor());
		assertEquals(0xFFC2185B, artist.getCurrentTextColor());
		ColorDrawable background = (ColorDrawable) activity.getWindow().getDecorView().getBackground();
		assertEquals(0xFF37474F, background.getColor());
		// The player control took the Chrome icon set from the theme.
		Bitmap next = ThemeManager.getInstance().getIconSet().getIcon(WidgetType.Player, IconSet.Icon.Next);
		// sameAs compares size and every pixel with the Chrome red Next image.
		assertTrue(next.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.buttons_next_chrome_red)));
	}

	/** A saved sku that names no theme falls back to the default theme, which is then saved. */
	@Test
	public void unknownSavedThemeFallsBackToDefault() {
		Application app = RuntimeEnvironment.getApplication();
		// A sku that matches no theme.
		CarTunesApp.setPref(app, ThemeManager.THEME_PREF_KEY, "theme_withdrawn");
		ThemeManager.create(app, null);

		AppCompatActivity activity = openPlayer();

		// The default theme's accent.
		assertEquals(0xFF2196F3, ((TextView) activity.findViewById(R.id.artistname)).getCurrentTextColor());
		// The fallback is written back to the pref.
		assertEquals("theme_white_blue", CarTunesApp.getPref(app, ThemeManager.THEME_PREF_KEY, null));
		assertTrue(ThemeManager.getInstance().isCurrentTheme("theme_white_blue"));
	}

	/** The notification and widget icons are tinted at the full size of their images. */
	@Test
	public void tintedIconsKeepTheirSize() {
		Application app = RuntimeEnvironment.getApplication();
		ThemeManager.create(app, null);

		IconSet icons = ThemeManager.getInstance().getIconSet();
		// The untinted image at its decoded size, for comparison.
		Bitmap source = BitmapFactory.decodeResource(app.getResources(), IconSet.Icon.Next.getResId(icons.mNotifyIconTheme));
		Bitmap tinted = icons.getIcon(WidgetType.Notify, IconSet.Icon.Next);
		assertEquals(source.getWidth(), tinted.getWidth());
		assertEquals(source.getHeight(), tinted.getHeight());
	}

	/** Applies the theme before the activity is created, then shows the player layout in it. */
	private AppCompatActivity openPlayer() {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		// Applied before create(), so setContentView inflates the layout in this theme.
		ThemeManager.getInstance().applyTheme(controller.get());
		AppCompatActivity activity = controller.create().get();
		activity.setContentView(R.layout.audio_player);
		controller.start().resume().visible();
		return activity;
	}
}
