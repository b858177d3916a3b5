/*
 * Shows the detail page for a combo pack store item. refreshUI reads the item's catalog
 * definition, SKU details and purchase record, then shows either a subscribe, manage or renew
 * button or a status message. It also fills an optional receipt and builds a bulleted description
 * of the included themes and plugins. Tapping a theme in the themes row fades in a full-screen
 * ViewPager; its adapter is built once, on the first tap, and its exit listener fades it out and
 * toggles full screen back. While the view exists, a system UI visibility listener on the decor
 * view makes the pager re-lay out its page, and onDestroyView removes that listener.
 */
package com.selnenix.cartunes.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.GenericActivity;
import com.selnenix.cartunes.data.AbstractInventoryAdapter;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.Purchase;
import com.selnenix.cartunes.store.SkuDetails;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.store.StoreItem;
import com.selnenix.cartunes.view.MarketRow;

import java.text.DateFormat;
import java.util.List;

public class MarketPackageFragment extends AbstractMarketDetailFragment
{

    /**
     * The view fields are bound in onCreateView, so refreshUI and the click handlers must not run
     * before it.
     */
    TextView mTitleText;
    TextView mDescription;
    TextView mReceiptTitle;
    TextView mReceiptText;
    MarketRow mThemesRow;
    TextView mStatusText;
    Button mButton;
    ScrollView mScrollView;
    ViewPager mFullScreenViewPager;
    /**
     * Stays null until the first theme tap creates it, which is why the visibility listener checks
     * it.
     */
    ThemePagerAdapter mThemePagerAdapter;
    /**
     * Holds the full-screen pager; it stays GONE except while a theme preview is shown, and its
     * alpha is animated on entry and exit.
     */
    View mFullScreenContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.market_pack_detail, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.my_toolbar);
        GenericActivity.setToolbar((AppCompatActivity) getActivity(), toolbar, false);
        mTitleText = (TextView) rootView.findViewById(R.id.main_title);
        mDescription = (TextView) rootView.findViewById(R.id.descriptionText);
        mReceiptTitle = (TextView) rootView.findViewById(R.id.receipt_title);
        mReceiptText = (TextView) rootView.findViewById(R.id.receipt_text);
        mThemesRow = (MarketRow) rootView.findViewById(R.id.themesRow);
        mStatusText = (TextView) rootView.findViewById(R.id.statusText);
        mButton = (Button) rootView.findViewById(R.id.button);
        mScrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        mFullScreenViewPager = (ViewPager) rootView.findViewById(R.id.fullScreenViewPager);
        mFullScreenContainer = rootView.findViewById(R.id.fullScreenContainer);

        // The one button serves subscribe, manage and renew; the inherited handler decides what a
        // click does.
        mButton.setOnClickListener(mBuyButtonClick);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final View decorView = activity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {

                // Read before the layout request so the same page can be restored after paging
                // away.
                int currentItem = mFullScreenViewPager.getCurrentItem();
                decorView.requestLayout();
                decorView.invalidate();

                // page away and back so the pager re-lays out its current page
                if (mThemePagerAdapter != null && mThemePagerAdapter.getCount() > 0)
                {
                    // For example, page 3 moves to 2 and back to 3, while page 0 moves to 1 and
                    // back to 0.
                    if (currentItem > 0)
                    {
                        mFullScreenViewPager.setCurrentItem(currentItem - 1, false);
                        mFullScreenViewPager.setCurrentItem(currentItem, false);
                    }
                    else
                    {
                        mFullScreenViewPager.setCurrentItem(1, false);
                        mFullScreenViewPager.setCurrentItem(currentItem, false);

                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the listener so the decor view no longer calls into this fragment's pager after
        // its views are destroyed.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    void refreshUI()
    {
        // The cast requires the shown item's definition to be a ComboPack.
        StoreCatalogDefinition.ComboPack packListingDefinition = (StoreCatalogDefinition.ComboPack) mStoreItem.getItemDefinition();
        SkuDetails skuDetails = mStoreItem.getSkuDetails();
        Purchase purchaseDetails = mStoreItem.getPurchaseDetails();
        mTitleText.setText(mStoreItem.getName());

        // set button state and text
        String price = mStoreItem.getFullPriceInfo(getResources());
        // The first matching branch wins. A free item never reaches the owned checks, and the
        // billing connection status is consulted only when the item is neither free nor owned and
        // has no SKU details.
        if (!mStoreItem.isFree() && !mStoreItem.isOwned() && skuDetails != null)
        {
            showButton(getString(R.string.market_subscribe_button, price));
        }
        else if (mStoreItem.isFree())
        {
            showText(R.string.market_free);
        }
        else if (mStoreItem.isOwned() && purchaseDetails.isAutoRenewing())
        {
            // An owned, auto-renewing subscription offers subscription management instead of a
            // price.
            showButton(R.string.market_manage_subscriptions);
        }
        else if (mStoreItem.isOwned() && !purchaseDetails.isAutoRenewing())
        {
            // An owned subscription that will not renew offers renewal at the same price text used
            // for subscribing.
            showButton(getString(R.string.market_renew_button, price));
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

        // The receipt depends only on whether a purchase record exists, not on which button branch
        // was taken.
        if (purchaseDetails != null)
        {
            showReceipt(purchaseDetails);
        }
        else
        {
            mReceiptTitle.setVisibility(View.GONE);
            mReceiptText.setVisibility(View.GONE);
        }

        // construct description
        BillingManager billingManager = CarTunesApp.getApplication(getContext()).getBillingManager();
        List<StoreItem> pluginList = billingManager.getCatalog().getIncludedPlugins(packListingDefinition);
        StringBuffer description = new StringBuffer();

        // Example: a pack with all-themes access and a theme quantity of 12 gives a "themes plus"
        // bullet for 12, then a future-themes bullet, then one bullet per included plugin, and a
        // future-plugins bullet last if all plugins are included.
        if (packListingDefinition.canAccessAllThemes())
        {
            description.append("\u2022 " + getString(R.string.market_pack_themes_plus, packListingDefinition.getThemeQty()));
            description.append("\n\u2022 " + getString(R.string.market_pack_future_themes));
        }
        else
        {
            description.append("\u2022 " + getString(R.string.market_pack_themes, packListingDefinition.getThemeQty()));
        }

        for (StoreItem plugin : pluginList)
        {
            description.append("\n\u2022 " + plugin.getName());
        }

        if (packListingDefinition.canAccessAllPlugins())
        {
            description.append("\n\u2022 " + getString(R.string.market_pack_future_plugins));
        }
        // Every bullet after the first begins with a newline, so the text has no leading blank
        // line; trim strips any edge whitespace.
        mDescription.setText(description.toString().trim());
        mThemesRow.showPackThemes(packListingDefinition, mThemeClickHandler);
        // Each refresh returns the page to the top.
        mScrollView.smoothScrollTo(0, 0);

    }

    private void showReceipt(Purchase purchaseDetails)
    {
        mReceiptTitle.setVisibility(View.VISIBLE);
        mReceiptText.setVisibility(View.VISIBLE);
        if (purchaseDetails != null)
        {
            int purchaseState = purchaseDetails.getPurchaseState();
            // The purchase time goes through DateFormat.format(Object), which accepts a
            // millisecond Number and formats it as a date in the default locale.
            String purchaseDate = DateFormat.getDateInstance().format(purchaseDetails.getPurchaseTime());
            String orderNum = purchaseDetails.getOrderId();
            String autoRenew = purchaseDetails.isAutoRenewing() ? getString(R.string.yes) : getString(R.string.no);
            // A purchase state other than 0, 1 or 2 leaves the status part of the receipt empty.
            String statusText = "";

            // 0 = purchased, 1 = canceled, 2 = refunded
            if (purchaseState == 0)
            {
                statusText = getString(R.string.market_purchased);
            }
            else if (purchaseState == 1)
            {
                statusText = getString(R.string.market_canceled);
            }
            else if (purchaseState == 2)
            {
                statusText = getString(R.string.market_refunded);
            }

            // Arguments fill the receipt template in the order date, order id, status, auto-renew.
            String receiptText = getString(R.string.market_receipt_details, purchaseDate, orderNum, statusText, autoRenew);
            mReceiptText.setText(receiptText);
        }
        else
        {
            mReceiptText.setText(R.string.error);
        }
    }

    AbstractInventoryAdapter.InventoryClickHandler mThemeClickHandler = new AbstractInventoryAdapter.InventoryClickHandler()
    {
        @Override
        public void onInventoryClick(int position, StoreItem storeItem)
        {
            // full screen viewpager for themes
            toggleFullScreen();
            // The adapter is built once, from the pack's included themes, and reused on later
            // taps.
            if (mThemePagerAdapter == null)
            {
                StoreCatalogDefinition.ComboPack packListingDefinition = (StoreCatalogDefinition.ComboPack) mStoreItem.getItemDefinition();
                BillingManager billingManager = CarTunesApp.getApplication(getContext()).getBillingManager();
                List<StoreItem> includedThemes = billingManager.getCatalog().getIncludedThemes(packListingDefinition);
                mThemePagerAdapter = new ThemePagerAdapter(getContext(), includedThemes, mFullScreenExitListener);
                mFullScreenViewPager.setAdapter(mThemePagerAdapter);
            }
            // Uses the tapped row position directly as the pager index, so the row and
            // getIncludedThemes must list the themes in the same order.
            mFullScreenViewPager.setCurrentItem(position);
            // Starting from alpha 0 makes the container fade in. setListener(null) drops the end
            // listener left by the exit animation, which would otherwise hide the container again
            // and toggle full screen.
            mFullScreenContainer.setAlpha(0);
            mFullScreenContainer.setVisibility(View.VISIBLE);
            mFullScreenContainer.animate()
                    .alpha(1)
                    .setDuration(400)
                    .setListener(null);

        }
    };

    View.OnClickListener mFullScreenExitListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Fades out over 400 ms. Only at the end does it hide the container and call
            // toggleFullScreen, pairing the call made on entry.
            mFullScreenContainer.animate()
                    .alpha(0)
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            mFullScreenContainer.setVisibility(View.GONE);
                            toggleFullScreen();
                        }
                    });
        }
    };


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
