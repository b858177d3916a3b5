package com.selnenix.cartunes.store;

import android.content.res.Resources;

import com.selnenix.cartunes.BuildConfig;
import com.selnenix.cartunes.store.StoreCatalogDefinition.ComboPack;
import com.selnenix.cartunes.store.StoreCatalogDefinition.ItemType;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Theme;
import com.selnenix.cartunes.store.StoreCatalogDefinition.ThemeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * One StoreItem per catalog definition, in the order of StoreCatalogDefinition.getFullSkuList,
 * with ownership worked out from the last inventory the billing service gave.
 */
public class StoreCatalog
{
	List<StoreItem> mItems = new ArrayList<StoreItem>();
	// When billing data last arrived; 0 before the first load
	long mLoadTime = 0;
	boolean hasAnyPurchase = false;

	StoreCatalog(Resources res)
	{
		for (ComboPack pack : ComboPack.values()) {
			mItems.add(new StoreItem(pack));
		}
		for (ThemeSet themeSet : ThemeSet.values()) {
			mItems.add(new StoreItem(themeSet));
		}
		for (Theme theme : Theme.values()) {
			mItems.add(new StoreItem(theme));
		}
		for (Plugin plugin : Plugin.values()) {
			mItems.add(new StoreItem(plugin));
		}
		for (StoreItem item : mItems) {
			item.setInfoText(item.getItemDefinition().getInfoText(res));
		}
		updateOwnership();
	}

	public boolean needsRefresh(int maxAgeMinutes)
	{
		return mLoadTime == 0 || System.currentTimeMillis() - mLoadTime > maxAgeMinutes * 60000L;
	}

	/**
	 * The first item with the SKU, or null.
	 */
	public StoreItem getItem(String sku)
	{
		StoreItem result = null;
		for (StoreItem item : mItems) {
			if (item.getSku().equals(sku)) {
				result = item;
				break;
			}
		}
		return result;
	}

	public List<StoreItem> getItemCatalog(ItemType itemType)
	{
		List<StoreItem> result = new ArrayList<StoreItem>();
		for (StoreItem item : mItems) {
			if (item.getItemDefinition().getItemType() == itemType) {
				result.add(item);
			}
		}
		return result;
	}

	public List<StoreItem> getPluginCatalog()
	{
		return getItemCatalog(ItemType.Plugin);
	}

	public List<StoreItem> getThemeCatalog(ThemeSet themeSet)
	{
		List<StoreItem> result = new ArrayList<StoreItem>();
		for (StoreItem item : getItemCatalog(ItemType.Theme)) {
			if (((Theme) item.getItemDefinition()).getThemePack() == themeSet) {
				result.add(item);
			}
		}
		return result;
	}

	public List<StoreItem> getIncludedThemes(ComboPack pack)
	{
		return getIncludedItems(ItemType.Theme, pack);
	}

	public List<StoreItem> getIncludedPlugins(ComboPack pack)
	{
		return getIncludedItems(ItemType.Plugin, pack);
	}

	private List<StoreItem> getIncludedItems(ItemType itemType, ComboPack pack)
	{
		List<StoreItem> result = new ArrayList<StoreItem>();
		for (StoreItem item : getItemCatalog(itemType)) {
			if (item.isPartOfCombo(pack)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * The combo packs that include the item.
	 */
	public List<StoreItem> getItemPacks(StoreItem storeItem)
	{
		List<StoreItem> result = new ArrayList<StoreItem>();
		for (StoreItem pack : getItemCatalog(ItemType.ComboPack)) {
			if (storeItem.isPartOfCombo((ComboPack) pack.getItemDefinition())) {
				result.add(pack);
			}
		}
		return result;
	}

	public boolean hasAnyPurchase()
	{
		return hasAnyPurchase;
	}

	public List<Plugin> getOwnedPluginTypes()
	{
		List<Plugin> result = new ArrayList<Plugin>();
		for (StoreItem item : getPluginCatalog()) {
			if (item.isOwned()) {
				result.add((Plugin) item.getItemDefinition());
			}
		}
		return result;
	}

	void setBillingData(Inventory inventory)
	{
		hasAnyPurchase = false;
		for (StoreItem item : mItems) {
			item.setBillingData(inventory);
			hasAnyPurchase |= isBought(item);
		}
		updateOwnership();
		mLoadTime = System.currentTimeMillis();
	}

	/**
	 * Makes needsRefresh true, so the next screen that checks it reloads the billing data.
	 */
	void invalidate()
	{
		mLoadTime = 0;
	}

	// Bought means a purchase in state 0 (1 is cancelled, 2 refunded)
	private static boolean isBought(StoreItem item)
	{
		return item.getPurchaseDetails() != null && item.getPurchaseDetails().getPurchaseState() == 0;
	}

	private boolean isInBoughtPack(StoreItem item)
	{
		boolean result = false;
		for (StoreItem pack : getItemPacks(item)) {
			result |= isBought(pack);
		}
		return result;
	}

	/**
	 * Packs and theme sets are owned only through their own SKU. Themes also through their set or
	 * a pack; White_Blue is free, and stays owned after setBillingData clears the item's free flag.
	 * Plugins also through a pack, and the free-with-purchase ones once anything is bought.
	 */
	private void updateOwnership()
	{
		for (StoreItem item : mItems) {
			boolean isOwned = isBought(item);
			if (item.isTheme()) {
				Theme theme = (Theme) item.getItemDefinition();
				isOwned |= BuildConfig.OWN_ALL || theme.isFree()
						|| isBought(getItem(theme.getThemePack().getSku())) || isInBoughtPack(item);
			}
			else if (item.isPlugin()) {
				Plugin plugin = (Plugin) item.getItemDefinition();
				isOwned |= BuildConfig.OWN_ALL || (BuildConfig.IS_PRO && plugin.isIncludedWithPro())
						|| (plugin.isFreeWithPurchase() && hasAnyPurchase) || isInBoughtPack(item);
			}
			item.setIsOwned(isOwned);
		}
	}
}
