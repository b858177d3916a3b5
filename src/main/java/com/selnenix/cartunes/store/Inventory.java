package com.selnenix.cartunes.store;

import java.util.HashMap;
import java.util.Map;

/**
 * What the billing service answered in one catalog refresh: SKU details and purchases, by SKU.
 */
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Null when the service gave no details for the SKU.
	 */
	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

	/**
	 * Null when the SKU was never purchased; a returned purchase may be cancelled or refunded.
	 */
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	void addSkuDetails(SkuDetails details) { mSkuMap.put(details.getSku(), details); }
	void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }
}
