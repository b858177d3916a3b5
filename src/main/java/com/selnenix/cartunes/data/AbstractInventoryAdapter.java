/*
 * Supplies a shared base for RecyclerView adapters that show store items. It holds the item list,
 * the billing and theme managers, a click callback and one set of image-loading options that
 * subclasses reuse when binding rows. Row count and stable ids both come from mItems, and
 * subclasses fill that list in refreshInventoryData.
 */
package com.selnenix.cartunes.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreItem;
import com.selnenix.cartunes.themes.ThemeManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractInventoryAdapter<M extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<M> {

    List<StoreItem> mItems = new ArrayList<StoreItem>();
    Context mContext;
    BillingManager mBillingManager;
    ThemeManager mThemeManager;
    InventoryClickHandler mClickHandler;
    DisplayImageOptions mDisplayOptions;
    boolean isConnectionError;

    public AbstractInventoryAdapter(CarTunesApp application, InventoryClickHandler clickHandler) {
        mContext = application;
        mBillingManager = application.getBillingManager();
        mThemeManager = ThemeManager.getInstance();
        mClickHandler = clickHandler;
        // With stable ids on, getItemId must return the same id for the same item every time it is
        // asked.
        setHasStableIds(true);

        // Build the DisplayImageOptions once
        mDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .delayBeforeLoading(40)
                .displayer(new FadeInBitmapDisplayer(500))
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public long getItemId(int position) {
        StoreItem item = mItems.get(position);
        // The id is the hash of the SKU string, not the position, so an item keeps its id when it
        // moves within mItems.
        return item.getSku().hashCode();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public abstract void refreshInventoryData();

    /**
     * The owner of the adapter implements this to receive the clicked row's index and its
     * StoreItem.
     */
    public interface InventoryClickHandler {
        public void onInventoryClick(int index, StoreItem item);
    }
}
