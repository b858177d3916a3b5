/*
 * Builds a titled, horizontally scrolling row of store inventory. Each show method creates a fresh
 * adapter for one kind of content, attaches it to the RecyclerView and sets the title. The content
 * is a theme set, the themes in a combo pack, combo packs, or plugins. Taps go to
 * mDefaultClickHandler, which opens MarketDetailActivity, except in showPackThemes, where the
 * caller supplies the handler.
 */
package com.selnenix.cartunes.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MarketDetailActivity;
import com.selnenix.cartunes.data.AbstractInventoryAdapter;
import com.selnenix.cartunes.data.InventoryItemAdapter;
import com.selnenix.cartunes.data.InventoryThemeAdapter;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.store.StoreItem;

public class MarketRow extends LinearLayout {

    AbstractInventoryAdapter mAdapter;
    Context mContext;
    /**
     * Passes the tapped item under the "item" extra key and casts the row's Context to an Activity
     * to start the detail screen. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
     * MarketDetailActivity in the task, so detail screens do not pile up.
     */
    AbstractInventoryAdapter.InventoryClickHandler mDefaultClickHandler =
            new AbstractInventoryAdapter.InventoryClickHandler() {
                @Override
                public void onInventoryClick(int index, StoreItem item) {
                    Intent intent = new Intent();
                    intent.putExtra("item", item);
                    intent.setClass(mContext, MarketDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) mContext).startActivity(intent);
                }
            };
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    TextView mTitle;

    public MarketRow(Context context) {
        super(context);
        initialize(context);
    }

    public MarketRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MarketRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        mContext = context;

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        inflate(context, R.layout.market_row, this);
        mTitle = (TextView) findViewById(R.id.title);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Items are laid out horizontally in normal, non-reversed order, whatever the vertical
        // orientation of the row itself.
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * The title comes from the theme set's default name, while the other show methods use fixed
     * string resources.
     */
    public void showThemeSet(StoreCatalogDefinition.ThemeSet themeSet) {
        CarTunesApp app = CarTunesApp.getApplication(mContext);

        mAdapter = new InventoryThemeAdapter(app, mDefaultClickHandler, themeSet);
        mRecyclerView.setAdapter(mAdapter);
        mTitle.setText(themeSet.getDefaultName());
    }

    /**
     * Unlike the other show methods, taps here go to the caller's handler instead of opening the
     * detail screen.
     */
    public void showPackThemes(StoreCatalogDefinition.ComboPack comboPack, AbstractInventoryAdapter.InventoryClickHandler clickHandler) {
        CarTunesApp app = CarTunesApp.getApplication(mContext);

        mAdapter = new InventoryThemeAdapter(app, clickHandler, comboPack);
        mRecyclerView.setAdapter(mAdapter);
        mTitle.setText(R.string.market_included_themes);
    }

    public void showComboPacks() {
        CarTunesApp app = CarTunesApp.getApplication(mContext);

        mAdapter = new InventoryItemAdapter(app, mDefaultClickHandler, StoreCatalogDefinition.ItemType.ComboPack);
        mRecyclerView.setAdapter(mAdapter);
        mTitle.setText(R.string.market_category_packages);
    }

    public void showPlugins() {
        CarTunesApp app = CarTunesApp.getApplication(mContext);

        mAdapter = new InventoryItemAdapter(app, mDefaultClickHandler, StoreCatalogDefinition.ItemType.Plugin);

        mRecyclerView.setAdapter(mAdapter);
        mTitle.setText(R.string.market_category_plugins);
    }

    /**
     * mAdapter is assigned only by the show methods, so one of them must run before this is
     * called.
     */
    public void refreshInventoryData() {
        mAdapter.refreshInventoryData();
    }
}
