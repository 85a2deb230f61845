/*
 * Parses purchase data JSON into its sku, token and payload, keeping the original text for
 * toString.
 */
package com.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mOriginalJson;
	String mSku;
	String mToken;
	String mDeveloperPayload;

	/**
	 * Missing fields become empty strings through optString; only text that is not a JSON object
	 * throws.
	 */
	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
