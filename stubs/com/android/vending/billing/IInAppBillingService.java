// Stand-in for Google Play's in-app billing service (API 3), which is not rebuilt here: a store in memory
// that holds purchases (purchase data JSON and its signature), lists them, consumes them by token and
// hands out the intent of its purchase screen. It never pays and signs nothing.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub implements IInAppBillingService {
		// the purchases the store holds: purchase data -> signature
		public static final Map<String, String> sPurchases = new LinkedHashMap<String, String>();

		public static IInAppBillingService asInterface(IBinder binder) {
			return new Stub();
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle bundle = response(0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(sPurchases.keySet()));
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(sPurchases.values()));
			return bundle;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			if (held("productId", sku) != null) return response(7);
			Bundle bundle = response(0);
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			String data = held("purchaseToken", purchaseToken);
			if (data == null) return 8;
			sPurchases.remove(data);
			return 0;
		}

		static String held(String field, String value) {
			for (String data : sPurchases.keySet()) {
				try {
					if (value.equals(new JSONObject(data).optString(field))) return data;
				} catch (JSONException e) {
				}
			}
			return null;
		}

		static Bundle response(int code) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", code);
			return bundle;
		}
	}
}
