/*
 * Wraps the Play billing service for in-app items: startSetup binds to the service and reports
 * whether billing API 3 is supported, and after that the other calls use the bound mService
 * directly. A purchase is split across two calls: launchPurchaseFlow starts the store's screen and
 * remembers the request code and listener, and handleActivityResult finishes it once the activity
 * forwards its result. Every purchase read from the service passes verified() before any caller
 * sees it, and every outcome becomes an IabResult through result(). The "Async" methods run on the
 * caller's thread and call their listener before returning.
 */
package com.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Talks to Google Play's in-app billing service (API 3, in-app items) and checks each purchase's signature
public class IabHelper {
	/**
	 * Message for each response code by index, e.g. 7 is "Item Already Owned"; 6 ("Error") is the
	 * code used whenever a call throws.
	 */
	static final String[] RESPONSES = "OK/User Canceled/Unknown/Billing Unavailable/Item Unavailable/Developer Error/Error/Item Already Owned/Item Not Owned".split("/");

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays 6 if isBillingSupported throws, so the listener is still called.
				int response = 6;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) {
				}
				listener.onIabSetupFinished(result(response));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// If binding cannot start, no connection will arrive, so the listener gets 3 ("Billing
		// Unavailable") at once.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) listener.onIabSetupFinished(result(3));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		// Any exception, including a null mService before setup connects, leaves response 6 and
		// whatever the inventory holds so far.
		int response = 6;
		try {
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
			response = owned.getInt("RESPONSE_CODE");
			if (response == 0) {
				List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are read in step by index; a purchase that fails verification is
				// left out without changing the response.
				for (int i = 0; i < data.size(); i++) {
					Purchase p = verified(data.get(i), signatures.get(i));
					if (p != null) inv.mPurchaseMap.put(p.getSku(), p);
				}
			}
		} catch (Exception e) {
		}
		listener.onQueryInventoryFinished(result(response), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		int response = 6;
		try {
			// A nonzero code, such as 7 for an item already held, skips the screen and goes
			// straight to the listener below.
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			response = buy.getInt("RESPONSE_CODE");
			if (response == 0) {
				// Saved before the screen starts so handleActivityResult can match the result; a
				// second launch before the first returns replaces them.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
		}
		listener.onIabPurchaseFinished(result(response), null);
	}

	// true when this answers the pending purchase
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) return false;
		// Cleared before the listener runs, so a repeated result for the same request returns
		// false.
		mPurchaseListener = null;
		// A missing RESPONSE_CODE extra counts as 0; any result other than RESULT_OK overrides it,
		// e.g. RESULT_CANCELED gives 1 ("User Canceled") whatever the extras say.
		int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode != Activity.RESULT_OK) response = resultCode == Activity.RESULT_CANCELED ? 1 : 6;
		Purchase purchase = response == 0 ? verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
		// A success code whose data fails verification is reported as 6 with its own message, and
		// the listener gets a null purchase.
		IabResult result = response == 0 && purchase == null ? new IabResult(6, "Signature verification failed") : result(response);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, consume(purchase));
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		List<IabResult> results = new ArrayList<IabResult>();
		// Results line up with purchases by index; one failure does not stop the rest.
		for (Purchase p : purchases) results.add(consume(p));
		listener.onConsumeMultiFinished(purchases, results);
	}

	IabResult consume(Purchase purchase) {
		int response = 6;
		try {
			response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
		} catch (Exception e) {
		}
		return result(response);
	}

	// the purchase, when its data verifies against the signature with our public key; else null
	Purchase verified(String data, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded on every call and must be a Base64, X.509-encoded RSA public key;
			// any failure here makes the purchase unverified.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(data.getBytes());
			// Only data that verifies is parsed; a JSONException from Purchase is caught and also
			// gives null.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(data) : null;
		} catch (Exception e) {
			return null;
		}
	}

	static IabResult result(int response) {
		// Codes past the table get a built message, e.g. 12 gives "Error 12".
		return new IabResult(response, response < RESPONSES.length ? RESPONSES[response] : "Error " + response);
	}
}
