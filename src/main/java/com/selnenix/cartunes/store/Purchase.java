package com.selnenix.cartunes.store;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One entry of the billing service's INAPP_PURCHASE_DATA_LIST (a JSON object). Serializable,
 * because StoreItem travels in intents.
 */
public class Purchase implements Serializable
{
	String mItemType;
	String mOrderId;
	String mSku;
	long mPurchaseTime;
	int mPurchaseState;
	boolean mIsAutoRenewing;
	String mOriginalJson;

	Purchase(String itemType, String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mItemType = itemType;
		mOrderId = o.optString("orderId");
		mSku = o.getString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mIsAutoRenewing = o.optBoolean("autoRenewing");
		mOriginalJson = json;
	}

	public String getSku() { return mSku; }
	public String getOrderId() { return mOrderId; }
	public long getPurchaseTime() { return mPurchaseTime; }
	/**
	 * 0 bought, 1 cancelled, 2 refunded.
	 */
	public int getPurchaseState() { return mPurchaseState; }
	public boolean isAutoRenewing() { return mIsAutoRenewing; }

	@Override
	public String toString()
	{
		return "Purchase(" + mItemType + "): " + mOriginalJson;
	}
}
