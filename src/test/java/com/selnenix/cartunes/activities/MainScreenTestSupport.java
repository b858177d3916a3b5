package com.selnenix.cartunes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.host.BillingStandIn;
import com.selnenix.cartunes.host.Start;
import com.selnenix.cartunes.plugins.PluginTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the main screen and plugin screen tests do as Android and a person would.
 */
final class MainScreenTestSupport
{
	private MainScreenTestSupport()
	{
	}

	static CarTunesApp app()
	{
		return (CarTunesApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main thread, with the services started as Android starts them. */
	static void idle() throws Exception
	{
		Start.deliverServices();
	}

	/** Records the purchase in the billing stand-in and lets the app refresh its catalog. */
	static void buy(String sku) throws Exception
	{
		BillingStandIn.recordPurchase(sku);
		PluginTestSupport.refreshCatalog();
	}

	/** Starts the activity that the given one has just started, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		idle();
		return activity;
	}

	/** A short tap at this point of the view. */
	static void tap(View view, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the row of this preference in the fragment's list. */
	static void click(PreferenceFragment fragment, String key) throws Exception
	{
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == fragment.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no row " + key);
	}
}
