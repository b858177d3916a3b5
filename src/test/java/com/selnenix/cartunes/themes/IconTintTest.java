package com.selnenix.cartunes.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.controls.CustomControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Native graphics, so draw() leaves real pixels to count and compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconTintTest {

	/**
	 * On a Chrome theme the player's red icons are hue-rotated to the
	 * theme's accent (blue), keeping their shading.
	 */
	@Test
	public void chromeIconsAreHueRotatedToTheAccent() {
		Bitmap control = drawPlayingControl("theme_chrome_blue");

		// 0xFF2196F3 is R 33, G 150, B 243, a hue of about 207 degrees.
		float accentHue = hue(0xFF2196F3);
		int blue = 0;
		int flat = 0;
		for (int pixel : pixels(control)) {
			float[] hsv = new float[3];
			Color.colorToHSV(pixel, hsv);
			// Opaque, saturated enough to skip white and grey, and hue within 20 degrees (about
			// 187 to 227); no wrap at 360 is needed for this hue.
			if (Color.alpha(pixel) == 255 && hsv[1] > 0.3f && Math.abs(hsv[0] - accentHue) < 20) {
				blue++;
			}
			if (pixel == 0xFF2196F3) {
				flat++;
			}
		}
		// 500 of the 435 x 435 = 189,225 pixels.
		assertTrue("blue icon pixels: " + blue, blue > 500);
		// Rotated, not painted over: the shading keeps the pixels off the flat accent colour.
		assertTrue("flat accent pixels: " + flat, flat < 100);
	}

	/** Icon sets other than Chrome are tinted with the accent colour. */
	@Test
	public void otherIconSetsArePaintedInTheAccent() {
		Bitmap control = drawPlayingControl("theme_dark_blue");

		int accent = 0;
		for (int pixel : pixels(control)) {
			// Only the exact accent counts here, unlike the hue range of the Chrome test.
			if (pixel == 0xFF2196F3) {
				accent++;
			}
		}
		assertTrue("accent icon pixels: " + accent, accent > 500);
	}

	/**
	 * Album art given to the control well after the player shows is faded in and drawn in its
	 * middle, also when the control is wider than tall.
	 */
	@Test
	public void albumArtIsDrawnInTheMiddleOfTheControl() {
		CustomControl control = (CustomControl) openPlayer("theme_dark_blue").findViewById(R.id.customControl);
		Bitmap art = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		art.eraseColor(Color.RED);
		control.setAlbum(art);
		// Runs the main looper 3 seconds so the fade-in is over before the control is drawn.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// 600 x 400 is wider than tall; its middle is the pixel (300, 200).
		control.layout(0, 0, 600, 400);
		Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		control.draw(new Canvas(bitmap));
		assertEquals(Color.RED, bitmap.getPixel(300, 200));
	}

	/** A wheel image given without a wheel colour is drawn as it is. */
	@Test
	public void wheelWithoutColourIsDrawnUntinted() {
		AppCompatActivity activity = openPlayer("theme_dark_blue");
		// A wheel image given as a colour resource, with no wheel colour attribute.
		CustomControl control = new CustomControl(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.wheelImage, "@color/accent").build());
		control.layout(0, 0, 435, 435);
		Bitmap bitmap = Bitmap.createBitmap(435, 435, Bitmap.Config.ARGB_8888);
		control.draw(new Canvas(bitmap));
		// (5, 5) is near the corner, where the wheel image shows.
		assertEquals(activity.getResources().getColor(R.color.accent), bitmap.getPixel(5, 5));
	}

	/** Opens the player in the theme. */
	private AppCompatActivity openPlayer(String themeSku) {
		Application app = RuntimeEnvironment.getApplication();
		// Saved before create(), which reads the theme from this pref.
		CarTunesApp.setPref(app, ThemeManager.THEME_PREF_KEY, themeSku);
		ThemeManager.create(app, null);
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		// Applied before create(), so the player layout inflates in this theme.
		ThemeManager.getInstance().applyTheme(controller.get());
		AppCompatActivity activity = controller.create().get();
		activity.setContentView(R.layout.audio_player);
		controller.start().resume().visible();
		return activity;
	}

	/** Opens the player in the theme, marks it playing and draws its control. */
	private Bitmap drawPlayingControl(String themeSku) {
		CustomControl control = (CustomControl) openPlayer(themeSku).findViewById(R.id.customControl);
		control.setPlaying(true);
		// Exact 435 x 435, the size of the bitmap it is drawn into.
		control.measure(View.MeasureSpec.makeMeasureSpec(435, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(435, View.MeasureSpec.EXACTLY));
		control.layout(0, 0, 435, 435);
		Bitmap bitmap = Bitmap.createBitmap(435, 435, Bitmap.Config.ARGB_8888);
		control.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	private static float hue(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv[0];
	}
}
