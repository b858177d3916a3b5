package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.GenericActivity;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.SkuDetails;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.themes.ThemeManager;

/**
 * Detail screen for a single theme: preview, info text, one action (apply when owned or free,
 * else buy), and a second button that buys the theme set holding it.
 */
public class MarketThemeFragment extends AbstractMarketDetailFragment
{
	TextView mTitleText;
	ImageView mImageView;
	TextView mDescription;
	TextView mStatusText;
	Button mButton;
	Button mThemePackButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.market_theme_detail, container, false);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.my_toolbar);
		GenericActivity.setToolbar((AppCompatActivity) getActivity(), toolbar, false);
		mTitleText = (TextView) rootView.findViewById(R.id.main_title);
		mImageView = (ImageView) rootView.findViewById(R.id.itemImage);
		mDescription = (TextView) rootView.findViewById(R.id.descriptionText);
		mStatusText = (TextView) rootView.findViewById(R.id.statusText);
		mButton = (Button) rootView.findViewById(R.id.button);
		mThemePackButton = (Button) rootView.findViewById(R.id.themePackButton);

		mButton.setOnClickListener(mBuyButtonClick);
		mThemePackButton.setOnClickListener(mBuyThemePackButton);

		return rootView;
	}

	@Override
	void refreshUI()
	{
		// The item's definition must be a Theme, or this cast throws.
		StoreCatalogDefinition.Theme theme = (StoreCatalogDefinition.Theme) mStoreItem.getItemDefinition();
		// Null while the store has given no price.
		SkuDetails skuDetails = mStoreItem.getSkuDetails();
		mTitleText.setText(mStoreItem.getName());
		mImageView.setImageResource(mStoreItem.getImageResourceId());

		// The set line comes first; the theme's own info text (a licence) follows when it has one.
		String description = getString(R.string.market_theme_set, theme.getThemePack().getDefaultName());
		// Without info text, only the set line is shown.
		if (mStoreItem.getInfo() != null)
		{
			description += "\n\n" + mStoreItem.getInfo();
		}
		mDescription.setText(description);

		// Free themes count as owned, as in mBuyButtonClick.
		boolean isOwned = mStoreItem.isFree() || mStoreItem.isOwned();

		// set button state and text
		if (isOwned && ThemeManager.getInstance().isCurrentTheme(mStoreItem.getSku()))
		{
			// A theme that is owned and in use shows a label, not the apply button.
			showText(R.string.theme_current);
		}
		else if (isOwned)
		{
			showButton(getString(R.string.market_apply_theme));
		}
		else if (skuDetails != null)
		{
			// Once a price is known, it is shown whatever the connection status is.
			showButton(getString(R.string.market_buy_button, skuDetails.getPrice()));
		}
		else if (mBillingManager.getStatus() == BillingManager.ConnectionStatus.Connecting)
		{
			// The connection states are checked only when no price is known.
			showText(R.string.connecting);
		}
		else if (mBillingManager.getStatus() == BillingManager.ConnectionStatus.Error)
		{
			showText(R.string.store_offline);
		}
		else
		{
			// No price from the store: buying still asks it, and it answers if the theme is sold.
			showButton(getString(R.string.market_buy_theme));
		}

		// The set is offered while this theme is locked.
		if (isOwned)
		{
			// The set button is hidden once the theme is owned.
			mThemePackButton.setVisibility(View.GONE);
		}
		else
		{
			mThemePackButton.setVisibility(View.VISIBLE);
			mThemePackButton.setText(getString(R.string.market_buy_theme_set, theme.getThemePack().getDefaultName()));
		}
	}

	/**
	 * Exactly one of the status text and the button is visible.
	 */
	private void showText(int stringResId)
	{
		mStatusText.setVisibility(View.VISIBLE);
		mButton.setVisibility(View.GONE);
		mStatusText.setText(stringResId);
	}

	/**
	 * Exactly one of the status text and the button is visible.
	 */
	private void showButton(String text)
	{
		mStatusText.setVisibility(View.GONE);
		mButton.setVisibility(View.VISIBLE);
		mButton.setText(text);
	}
}
