package com.selnenix.cartunes.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in for Google Play's in-app billing service v3, which is not here. It answers unpaid:
 * no purchases but those a test records with recordPurchase, no SKU details (it knows no prices),
 * and every buy answered as item unavailable, so nothing can be bought through it.
 */
public class BillingStandIn extends Service
{
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String PLAY_PACKAGE = "com.android.vending";
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_DEVELOPER_ERROR = 5;

	// Purchase data (JSON) by SKU, in the order recorded
	static final Map<String, String> sPurchases = new LinkedHashMap<String, String>();

	/**
	 * Makes Robolectric bind this service for the billing intent, with no purchases.
	 */
	public static void install(Application app)
	{
		synchronized (sPurchases) {
			sPurchases.clear();
		}
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(PLAY_PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(PLAY_PACKAGE, BillingStandIn.class.getName()), new BillingStandIn().onBind(intent));
	}

	/**
	 * Test-only: records that the SKU was bought.
	 */
	public static void recordPurchase(String sku)
	{
		recordPurchase(sku, 0);
	}

	/**
	 * Test-only: records a purchase of the SKU in the given state (0 bought, 1 cancelled,
	 * 2 refunded).
	 */
	public static void recordPurchase(String sku, int purchaseState)
	{
		synchronized (sPurchases) {
			try {
				// Play's purchase data also carries packageName and purchaseToken; this record has
				// neither.
				JSONObject purchase = new JSONObject()
						.put("orderId", "standin." + (sPurchases.size() + 1))
						.put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", purchaseState)
						.put("autoRenewing", "subs".equals(itemType(sku)));
				sPurchases.put(sku, purchase.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// The catalog's subscription packs are sold as subscriptions, everything else in-app
	static String itemType(String sku)
	{
		String type = "inapp";
		for (StoreCatalogDefinition.ComboPack pack : StoreCatalogDefinition.ComboPack.values()) {
			if (pack.getSku().equals(sku) && pack.getSubscriptionType() != null) {
				type = "subs";
			}
		}
		return type;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new IInAppBillingService.Stub() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type)
			{
				return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
				Bundle answer = new Bundle();
				// Like Play, at most 20 SKUs per request
				answer.putInt("RESPONSE_CODE", skus == null || skus.size() > 20 ? RESULT_DEVELOPER_ERROR : RESULT_OK);
				answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
				return answer;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			{
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
				return answer;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			{
				ArrayList<String> data = new ArrayList<String>();
				synchronized (sPurchases) {
					for (Map.Entry<String, String> purchase : sPurchases.entrySet()) {
						if (itemType(purchase.getKey()).equals(type)) {
							data.add(purchase.getValue());
						}
					}
				}
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				// Play also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST and
				// honours continuationToken; this returns only the data list, all in one page.
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				return answer;
			}
		};
	}
}
