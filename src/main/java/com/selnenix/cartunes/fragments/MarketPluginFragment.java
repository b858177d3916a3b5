/*
 * Shows the detail page for a plugin store item. onCreateView binds the views, wires the buy
 * button to the inherited click handler and hides the pack pricing table and its label. refreshUI
 * sets the title, the image and a description, then chooses among a settings button, an owned
 * message, a buy button with the SKU price, or a store status message.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.GenericActivity;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.SkuDetails;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.store.StoreItem;

import java.util.List;

public class MarketPluginFragment extends AbstractMarketDetailFragment
{
    /**
     * The view fields are bound in onCreateView; refreshUI relies on that having run.
     */
    TextView mTitleText;
    ImageView mImageView;
    TextView mDescription;
    TextView mStatusText;
    Button mButton;
    View mPackListLabel;
    ViewGroup mPricingTable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.market_plugin_detail, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.my_toolbar);
        GenericActivity.setToolbar((AppCompatActivity) getActivity(), toolbar, false);
        mTitleText = (TextView) rootView.findViewById(R.id.main_title);
        mImageView = (ImageView) rootView.findViewById(R.id.itemImage);
        mDescription = (TextView) rootView.findViewById(R.id.descriptionText);
        mStatusText = (TextView) rootView.findViewById(R.id.statusText);
        mButton = (Button) rootView.findViewById(R.id.button);
        mPackListLabel = rootView.findViewById(R.id.comboPackListLabel);
        mPricingTable = (ViewGroup) rootView.findViewById(R.id.pricingTable);

        mButton.setOnClickListener(mBuyButtonClick);
        // Reading the definition here requires mStoreItem to be set before the view is created.
        StoreCatalogDefinition.Plugin pluginListingDefinition = (StoreCatalogDefinition.Plugin) mStoreItem.getItemDefinition();

        // pack listing is always hidden
        boolean hidePacks = true;
        if (hidePacks)
        {
            mPricingTable.setVisibility(View.GONE);
            mPackListLabel.setVisibility(View.GONE);
        }
        else
        {
            if (!pluginListingDefinition.isFreeWithPurchase())
            {
                int packCount = 0;
                BillingManager billingManager = CarTunesApp.getApplication(getContext()).getBillingManager();
                List<StoreItem> comboPackList = billingManager.getCatalog().getItemPacks(mStoreItem);
                for (StoreItem pack : comboPackList)
                {
                    // Each pack gets its own full-width button whose label is the pack name.
                    Button button = new Button(getContext());
                    button.setText(pack.getName());
                    button.setTextSize(14);
                    button.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    mPricingTable.addView(button);
                    packCount++;
                }

                // The label is shown only when at least one pack button was added.
                if (packCount > 0)
                {
                    mPackListLabel.setVisibility(View.VISIBLE);
                }
                else
                {
                    mPackListLabel.setVisibility(View.GONE);
                }
            }
        }

        return rootView;
    }

    @Override
    void refreshUI()
    {
        StoreCatalogDefinition.Plugin pluginListingDefinition = (StoreCatalogDefinition.Plugin) mStoreItem.getItemDefinition();
        SkuDetails skuDetails = mStoreItem.getSkuDetails();
        mTitleText.setText(mStoreItem.getName());
        mImageView.setImageResource(pluginListingDefinition.getItemDetailImageResId());

        // Precedence: the free-with-purchase text first, then a non-empty SKU description; an
        // empty or missing SKU description falls through to the not-found text.
        if (pluginListingDefinition.isFreeWithPurchase())
        {
            mDescription.setText(R.string.market_free_with_purchase_long);
        }
        else if (skuDetails != null && !skuDetails.getDescription().isEmpty())
        {
            mDescription.setText(skuDetails.getDescription());
        }
        else
        {
            mDescription.setText(R.string.market_item_not_found);
        }

        // Free plugins count as owned, so they get the settings button or the owned message rather
        // than a price.
        boolean isOwned = mStoreItem.isFree() || mStoreItem.isOwned();

        // Hidden again on every refresh, whatever onCreateView did.
        mPricingTable.setVisibility(View.GONE);
        mPackListLabel.setVisibility(View.GONE);

        // set button state and text
        if (isOwned && pluginListingDefinition.hasUI())
        {
            showButton(R.string.plugin_settings_button);
        }
        else if (isOwned && !pluginListingDefinition.hasUI())
        {
            showText(R.string.market_plugin_owned);
        }
        else if (!isOwned && skuDetails != null)
        {
            // The price shown comes straight from the SKU details.
            showButton(getString(R.string.market_buy_button, skuDetails.getPrice()));
        }
        else if (!isOwned && pluginListingDefinition.isFreeWithPurchase())
        {
            showText(R.string.market_free_with_purchase_short);
        }
        else if (mBillingManager.getStatus() == BillingManager.ConnectionStatus.Connecting)
        {
            showText(R.string.connecting);
        }
        else if (mBillingManager.getStatus() == BillingManager.ConnectionStatus.Error)
        {
            showText(R.string.store_offline);
        }
        else
        {
            showText(R.string.market_item_not_found);
        }
    }


    /**
     * showText and showButton always leave exactly one of the status text and the button visible.
     */
    private void showText(int stringResId)
    {
        mStatusText.setVisibility(View.VISIBLE);
        mButton.setVisibility(View.GONE);
        mStatusText.setText(stringResId);
    }

    private void showButton(int stringResId)
    {
        showButton(getString(stringResId));
    }

    private void showButton(String text)
    {
        mStatusText.setVisibility(View.GONE);
        mButton.setVisibility(View.VISIBLE);
        mButton.setText(text);
    }
}
