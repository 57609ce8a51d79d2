/*
 * Stand-in for Google Play in-app billing, which is not rebuilt here: it charges no one.
 * No store answers: a purchase stays unpaid unless a paid store result reaches handleActivityResult.
 */
package com.lansavel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.util.List;

public class IabHelper {
	private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	private final Inventory inventory = new Inventory();
	private boolean debugLogging;
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The key is what the store signs with; here the payment server checks signatures. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/**
	 * Answers at once on the calling thread, whereas the real IabHelper binds the billing service
	 * and reports later.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(List<String> moreSkus, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		this.requestCode = requestCode;
		this.purchaseListener = listener;
		if (debugLogging) {
			Log.d(TAG, "Launching purchase flow for " + sku);
		}
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku)
				.putExtra("developerPayload", extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		int response = resultCode == Activity.RESULT_OK && data != null ? data.getIntExtra(RESPONSE_CODE, 6) : 1;
		Purchase purchase = null;
		if (response == 0) {
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
						data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				inventory.purchases.put(purchase.getSku(), purchase);
			} catch (JSONException e) {
				response = 6;
			}
		}
		if (debugLogging) {
			Log.d(TAG, "Purchase result " + resultCode + ", response " + response);
		}
		purchaseListener.onIabPurchaseFinished(new IabResult(response,
				response == 0 ? "Purchase successful." : "Purchase not completed."), purchase);
		return true;
	}

	/**
	 * Runs synchronously without asking the store; the real consumeAsync works on a background
	 * thread.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean consumed = !purchase.getToken().isEmpty();
		if (consumed) {
			inventory.purchases.remove(purchase.getSku());
		}
		listener.onConsumeFinished(purchase, new IabResult(consumed ? 0 : 6,
				consumed ? "Consumed " + purchase.getSku() : "The purchase has no token."));
	}
}
