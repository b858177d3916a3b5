package com.selnenix.cartunes.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.PluginTestSupport;

import org.robolectric.RuntimeEnvironment;

/**
 * What the library screen tests do as a person would: wait for lists (loaders query on background
 * threads), tap rows, open a row's menu and pick an item.
 */
final class MediaLibraryTestSupport
{
	private MediaLibraryTestSupport()
	{
	}

	static void idle()
	{
		// Runs every message queued on the main thread, so posted loader results and click
		// handlers land before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows the library tab at this position and returns its list. */
	static RecyclerView tab(MediaLibraryActivity activity, int position)
	{
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
		idle();
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". A page
		// exists only after the pager has shown it, which is why the tab is selected and the
		// looper idled first.
		return (RecyclerView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView().findViewById(R.id.recyclerView);
	}

	/** Waits until the list shows a row with this text and returns that row. */
	static RecyclerView.ViewHolder row(final RecyclerView list, final String text) throws Exception
	{
		idle();
		// waitFor only reports a boolean, so the row is looked up once more afterwards.
		PluginTestSupport.waitFor(() -> findText(list, text) != null);
		return list.findContainingViewHolder(findText(list, text));
	}

	/**
	 * Depth-first search for a visible TextView whose whole text equals this text. The first match
	 * in child order wins, and null means none was found.
	 */
	static View findText(View view, String text)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE
				&& text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void tap(RecyclerView list, String text) throws Exception
	{
		View row = row(list, text).itemView;
		// Rows with a clickable_view take the click there; other rows take it on the row itself.
		View clickable = row.findViewById(R.id.clickable_view);
		(clickable != null ? clickable : row).performClick();
		idle();
	}

	static void openMenu(RecyclerView list, String text) throws Exception
	{
		row(list, text).itemView.findViewById(R.id.popup_menu).performClick();
		idle();
	}

	/** Picks the item with this id (and title, when given) in the popup menu shown last. */
	static void choose(int itemId, String title)
	{
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup menu", popup);
		ListView listView = findList(popup.getContentView());
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			Object item = listView.getAdapter().getItem(i);
			if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId
					&& (title == null || title.equals(((MenuItem) item).getTitle().toString()))) {
				// The position is passed as both the position and the id.
				listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
				idle();
				return;
			}
		}
		fail("no menu item " + itemId + " " + title);
	}

	private static ListView findList(View view)
	{
		if (view instanceof ListView) {
			return (ListView) view;
		}
		// The loop condition also stops at leaves that are not ViewGroups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
