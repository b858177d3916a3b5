/*
 * Binds Play's billing service, tracks the binding through ConnectionStatus, and loads purchases
 * and SKU details into the StoreCatalog. connect leads to onConnectFinished, which can start
 * refreshCatalog. refreshCatalog copies what it needs into locals, runs the queries on a new
 * thread, and posts onRefreshFinished to the main looper, which updates the catalog, then the
 * plugin manager, then the listeners. A purchase is only launched here; the next successful
 * refresh settles it through mPendingPurchaseSku. The worker thread reads only the copied locals.
 */
package com.selnenix.cartunes.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.PluginManager;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3) and keeps the store catalog in step
 * with what it says is owned. Catalog queries run on a worker thread; every listener call comes on
 * the main thread.
 */
public class BillingManager
{
	public interface BillingListener
	{
		void onConnectionStatusChange(IabResult result);
		void onInventoryRefresh();
		void onInventoryRefreshFailed(String message, int response);
		/**
		 * purchase is non-null only when result carries RESULT_OK.
		 */
		void onPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * Only Connecting makes connect wait, so a call from Disconnected or Error binds again.
	 */
	public enum ConnectionStatus
	{
		Disconnected,
		Connecting,
		Connected,
		Error
	}

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";
	// Response codes of the billing service
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ERROR = 6;
	// The service answers at most 20 SKUs per details request
	static final int SKU_DETAILS_PER_REQUEST = 20;
	/**
	 * The activity's onActivityResult gets this code; this class does not read that result and
	 * uses the next refresh instead.
	 */
	static final int PURCHASE_REQUEST_CODE = 10001;

	CarTunesApp mContext;
	PluginManager mPluginManager;
	StoreCatalog mCatalog;
	ConnectionStatus mStatus = ConnectionStatus.Disconnected;
	IInAppBillingService mService;
	ServiceConnection mServiceConnection;
	boolean mSubscriptionsSupported = false;
	/**
	 * OR-ed over connect calls and cleared when the refresh starts, so one requested refresh runs
	 * once.
	 */
	boolean mRefreshOnConnect = false;
	/**
	 * While true, further refreshCatalog calls are dropped, not queued.
	 */
	boolean isFetchingInventory = false;
	// Set while Play's purchase screen is open; the next catalog refresh finishes the purchase
	String mPendingPurchaseSku;
	List<BillingListener> mListeners = new ArrayList<BillingListener>();
	Handler mHandler = new Handler(Looper.getMainLooper());

	public BillingManager(CarTunesApp context, PluginManager pluginManager)
	{
		mContext = context;
		mPluginManager = pluginManager;
		mCatalog = new StoreCatalog(context.getResources());
	}

	/**
	 * Binds the billing service; listeners hear onConnectionStatusChange when it is done, with
	 * a success only once the status is Connected.
	 */
	public void connect(boolean refreshCatalog)
	{
		// The OR keeps a refresh requested earlier when a later connect(false) arrives.
		mRefreshOnConnect |= refreshCatalog;
		if (mStatus == ConnectionStatus.Connected) {
			// Already connected: the listeners hear success at once, within this call, and a
			// requested refresh starts.
			onConnectFinished(RESULT_OK);
		}
		else if (mStatus != ConnectionStatus.Connecting) {
			mStatus = ConnectionStatus.Connecting;
			mServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder)
				{
					mService = IInAppBillingService.Stub.asInterface(binder);
					int response = RESULT_BILLING_UNAVAILABLE;
					if (mService != null) {
						try {
							String packageName = mContext.getPackageName();
							response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
							// Subscription support is recorded but does not decide the response;
							// only in-app support does.
							mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == RESULT_OK;
						} catch (RemoteException e) {
							response = RESULT_ERROR;
						}
					}
					onConnectFinished(response);
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					// The status falls back to Disconnected, so the next connect or refreshCatalog
					// binds again.
					mService = null;
					mStatus = ConnectionStatus.Disconnected;
				}
			};
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			// When bindService returns false, this is reported as billing unavailable, and
			// release() unbinds the connection.
			if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
				onConnectFinished(RESULT_BILLING_UNAVAILABLE);
			}
		}
	}

	private void onConnectFinished(int response)
	{
		if (response == RESULT_OK) {
			mStatus = ConnectionStatus.Connected;
		}
		else {
			// Unbinds before Error is set, so a failed connection holds no binding.
			release();
			mStatus = ConnectionStatus.Error;
		}
		IabResult result = newResult(response, R.string.store_connect_error);
		for (BillingListener listener : listeners()) {
			listener.onConnectionStatusChange(result);
		}
		// The refresh starts only after every listener has heard the new status.
		if (mStatus == ConnectionStatus.Connected && mRefreshOnConnect) {
			mRefreshOnConnect = false;
			refreshCatalog();
		}
	}

	public void disconnect()
	{
		release();
		mStatus = ConnectionStatus.Disconnected;
	}

	private void release()
	{
		if (mServiceConnection != null) {
			mContext.unbindService(mServiceConnection);
			// Cleared, so a second release or disconnect does not unbind again.
			mServiceConnection = null;
		}
		mService = null;
	}

	public ConnectionStatus getStatus()
	{
		return mStatus;
	}

	public StoreCatalog getCatalog()
	{
		return mCatalog;
	}

	public boolean isFetchingInventory()
	{
		return isFetchingInventory;
	}

	public void registerListener(BillingListener listener)
	{
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterListener(BillingListener listener)
	{
		mListeners.remove(listener);
	}

	// A copy, so listeners may unregister while being called
	private List<BillingListener> listeners()
	{
		return new ArrayList<BillingListener>(mListeners);
	}

	/**
	 * Asks the service for the purchases and SKU details of the whole catalog (connecting first
	 * when needed), then updates every StoreItem and the plugins before telling the listeners.
	 */
	public void refreshCatalog()
	{
		if (mStatus != ConnectionStatus.Connected) {
			// Not connected: the refresh runs once the connection finishes. While Connecting, this
			// only sets the flag.
			connect(true);
		}
		else if (!isFetchingInventory) {
			isFetchingInventory = true;
			// Copied into finals because disconnect can null mService on the main thread while the
			// worker runs.
			final IInAppBillingService service = mService;
			final String packageName = mContext.getPackageName();
			final boolean withSubscriptions = mSubscriptionsSupported;
			final List<String> inappSkus = new ArrayList<String>();
			final List<String> subsSkus = new ArrayList<String>();
			for (String sku : StoreCatalogDefinition.getFullSkuList()) {
				(mCatalog.getItem(sku).isSubscription() ? subsSkus : inappSkus).add(sku);
			}
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					final Inventory inventory = new Inventory();
					int response;
					try {
						// The queries run in-app purchases, in-app details, subscription
						// purchases, then subscription details, and stop at the first non-OK
						// response. Without subscription support, the subscription SKUs are never
						// queried.
						response = queryPurchases(service, packageName, ITEM_TYPE_INAPP, inventory);
						if (response == RESULT_OK) {
							response = querySkuDetails(service, packageName, ITEM_TYPE_INAPP, inappSkus, inventory);
						}
						if (response == RESULT_OK && withSubscriptions) {
							response = queryPurchases(service, packageName, ITEM_TYPE_SUBS, inventory);
						}
						if (response == RESULT_OK && withSubscriptions) {
							response = querySkuDetails(service, packageName, ITEM_TYPE_SUBS, subsSkus, inventory);
						}
					} catch (RemoteException | JSONException e) {
						// A partly filled inventory is discarded, because onRefreshFinished uses
						// it only on RESULT_OK.
						response = RESULT_ERROR;
					}
					final int result = response;
					mHandler.post(new Runnable() {
						@Override
						public void run()
						{
							onRefreshFinished(result, inventory);
						}
					});
				}
			}, "BillingManager").start();
		}
	}

	private static int queryPurchases(IInAppBillingService service, String packageName, String itemType, Inventory inventory) throws RemoteException, JSONException
	{
		int response;
		String continuationToken = null;
		// Pages through the purchases while the response is OK and a continuation token comes
		// back, so a three-page answer takes three calls.
		do {
			Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, continuationToken);
			response = getResponseCode(owned);
			if (response == RESULT_OK) {
				for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
					inventory.addPurchase(new Purchase(itemType, purchaseData));
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			}
		} while (response == RESULT_OK && !TextUtils.isEmpty(continuationToken));
		return response;
	}

	private static int querySkuDetails(IInAppBillingService service, String packageName, String itemType, List<String> skus, Inventory inventory) throws RemoteException, JSONException
	{
		int response = RESULT_OK;
		// Batches the details requests, e.g. 45 SKUs go as 0–19, 20–39 and 40–44, and stop at the
		// first failing batch. An empty list sends nothing and returns OK.
		for (int i = 0; i < skus.size() && response == RESULT_OK; i += SKU_DETAILS_PER_REQUEST) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + SKU_DETAILS_PER_REQUEST, skus.size()))));
			Bundle details = service.getSkuDetails(API_VERSION, packageName, itemType, query);
			response = getResponseCode(details);
			if (response == RESULT_OK) {
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					inventory.addSkuDetails(new SkuDetails(json));
				}
			}
		}
		return response;
	}

	// The service sends RESPONSE_CODE as an int or a long, and may leave it out for OK
	private static int getResponseCode(Bundle bundle)
	{
		Object code = bundle.get("RESPONSE_CODE");
		return code instanceof Number ? ((Number) code).intValue() : RESULT_OK;
	}

	private void onRefreshFinished(int response, Inventory inventory)
	{
		// Cleared first, so a listener can start the next refresh from its callback.
		isFetchingInventory = false;
		if (response == RESULT_OK) {
			mCatalog.setBillingData(inventory);
			mPluginManager.onInventoryRefresh(mCatalog);
			for (BillingListener listener : listeners()) {
				listener.onInventoryRefresh();
			}
			if (mPendingPurchaseSku != null) {
				StoreItem item = mCatalog.getItem(mPendingPurchaseSku);
				// Cleared before reporting, so the purchase is settled only once. Only a purchase
				// state of 0 counts as bought; anything else, or no purchase, is reported as
				// user-canceled.
				mPendingPurchaseSku = null;
				Purchase purchase = item.getPurchaseDetails();
				boolean isBought = purchase != null && purchase.getPurchaseState() == 0;
				finishPurchase(isBought ? RESULT_OK : RESULT_USER_CANCELED, isBought ? purchase : null);
			}
		}
		else {
			// A failed refresh leaves mPendingPurchaseSku set, so a later successful refresh still
			// settles that purchase.
			String message = mContext.getString(R.string.store_connect_error);
			for (BillingListener listener : listeners()) {
				listener.onInventoryRefreshFailed(message, response);
			}
		}
	}

	public void buy(Activity activity, String sku)
	{
		launchPurchase(activity, sku, ITEM_TYPE_INAPP);
	}

	public void subscribe(Activity activity, String sku)
	{
		launchPurchase(activity, sku, ITEM_TYPE_SUBS);
	}

	/**
	 * Opens Play's purchase screen for the SKU. Its answer goes to the activity, so the outcome is
	 * read from the purchases in the catalog refresh that follows (the screens refresh on resume,
	 * and the catalog is marked stale for that).
	 */
	private void launchPurchase(Activity activity, String sku, String itemType)
	{
		int response = RESULT_BILLING_UNAVAILABLE;
		// Needs a bound service; subscriptions also need the support found at connect. Otherwise
		// the purchase fails as billing unavailable.
		if (mService != null && (mSubscriptionsSupported || ITEM_TYPE_INAPP.equals(itemType))) {
			try {
				// The developer payload is sent empty.
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, "");
				response = getResponseCode(buyIntentBundle);
				if (response == RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
					// Recorded only after the purchase screen has started; invalidate marks the
					// catalog stale so that the refresh on resume reads the outcome.
					mPendingPurchaseSku = sku;
					mCatalog.invalidate();
				}
			} catch (RemoteException | IntentSender.SendIntentException e) {
				response = RESULT_ERROR;
			}
		}
		if (response != RESULT_OK) {
			// Each failure is reported to the listeners synchronously, with a null purchase.
			finishPurchase(response, null);
		}
	}

	private void finishPurchase(int response, Purchase purchase)
	{
		// Only RESULT_ITEM_UNAVAILABLE gets the not-found message; every other failure gets not
		// completed.
		IabResult result = newResult(response, response == RESULT_ITEM_UNAVAILABLE
				? R.string.market_item_not_found
				: R.string.market_purchase_not_completed);
		for (BillingListener listener : listeners()) {
			listener.onPurchaseFinished(result, purchase);
		}
	}

	// Titled with the app name; only a failure gets a description
	private IabResult newResult(int response, int failureResId)
	{
		String description = response == RESULT_OK ? "" : mContext.getString(failureResId);
		return new IabResult(response, mContext.getString(R.string.title), description);
	}

	/**
	 * Tells the user the store cannot be reached: a dialog on the activity, or a toast when there
	 * is no activity any more.
	 */
	public void showConnectionError(Activity activity)
	{
		// A finishing activity cannot show a dialog, so the application toast is used instead.
		if (activity != null && !activity.isFinishing()) {
			CarTunesApp.showMessage(activity, R.string.title, R.string.store_connect_error);
		}
		else {
			mContext.showToast(R.string.store_connect_error);
		}
	}

	public boolean isOwned(StoreCatalogDefinition.Plugin plugin)
	{
		// getItem must know the plugin's SKU.
		return mCatalog.getItem(plugin.getSku()).isOwned();
	}

	/**
	 * False while the application has no billing manager.
	 */
	public static boolean isOwned(Context context, StoreCatalogDefinition.Plugin plugin)
	{
		BillingManager billingManager = CarTunesApp.getApplication(context).getBillingManager();
		// Null-safe for the window before the application has created its billing manager.
		return billingManager != null && billingManager.isOwned(plugin);
	}
}
