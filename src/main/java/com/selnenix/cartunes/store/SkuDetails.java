package com.selnenix.cartunes.store;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One entry of the billing service's DETAILS_LIST (a JSON object). Serializable, because
 * StoreItem travels in intents.
 */
public class SkuDetails implements Serializable
{
	String mSku;
	String mPrice;
	String mTitle;
	String mDescription;

	SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		// The title ends with " (App name)"; StoreItem strips it
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
