/*
 * Hosts the Unity player and runs in-app purchases through IabHelper. API calls post message codes
 * to myHandler, whose PAY case calls Pay with the stored product code. Pay records whether the
 * code is consumable in the static SKU fields, shows a progress dialog and starts the purchase
 * flow. The result comes back through onActivityResult to mHelper and then to
 * mPurchaseFinishedListener, which consumes consumables and reports "0" to Unity once consumption
 * succeeds. At startup, and after an "Item Already Owned" failure, the inventory query consumes
 * every owned purchase except fxh_005, while lifecycle and input events are forwarded to
 * mUnityPlayer.
 */
package com.galrozo.happy.hwgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sdk.API;
import com.sdk.IabHelper;
import com.sdk.IabResult;
import com.sdk.Inventory;
import com.sdk.Purchase;
import com.sdk.SDKUtility.SDKFUNSTYPE;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	IabHelper mHelper;
	boolean mIsPremium = false;

	/**
	 * Set in onCreate, and API reaches myHandler through it, so any API call made before onCreate
	 * dereferences null.
	 */
	public static MainActivity currentMainActivity;
	public static Activity currentActivity;

	protected static final String TAG = "zhifu~~~~~~~~~~~~~~";
	
	public static int screenType;
	
	/**
	 * Pay resets both to null and then sets one of them, and mPurchaseFinishedListener compares
	 * the finished purchase's SKU against them to choose consume or premium handling.
	 */
	static String SKU_consume = "";
	static String SKU_noconsume = "";
	
	/**
	 * Created by Pay for each purchase and dismissed by the purchase and consume listeners when a
	 * flow ends.
	 */
	private ProgressDialog pd;

	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * constructs the activity and API calls from other threads run there. Only PAY does work; the
	 * other codes just log.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == SDKFUNSTYPE.INIT) {
				Log.i("UNITY", "调用了sdk初始化方法");
			} else if (msg.what == SDKFUNSTYPE.LOGIN) {
				Log.i("UNITY", "调用了sdk登入方法");
			} else if (msg.what == SDKFUNSTYPE.LOGOUT) {
				Log.i("UNITY", "调用了sdk登出方法");
			} else if (msg.what == SDKFUNSTYPE.PAY) {
				Log.i("UNITY", "调用了sdk支付方法");
				// 支付编号
				Pay(API.currnetPayData.Num);
			} else if (msg.what == SDKFUNSTYPE.GAMECENTER) {
				Log.i("UNITY", "调用了sdk游戏中心方法");
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentActivity = this;
		currentMainActivity = this;

		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "Problem setting up In-app Billing: " + result);
				}
				// Get an inventory of stuff we own.
				if (mHelper != null) {
					Log.d(TAG, "Setup successful. Querying inventory.");
					mHelper.queryInventoryAsync(mGotInventoryListener);
					
				}
			}
		});

	}

	
	protected void Pay(String buykey) {

		pd = ProgressDialog.show(this, "", "");

		SKU_noconsume = null;
		SKU_consume = null;
		
		// fxh_ must be tested first: "fxh_005" also contains "xh_", so reversing the tests would
		// treat it as consumable. A code like "xh_010" matches only the second test, and one
		// matching neither leaves both SKUs null, so neither SKU branch in the purchase listener
		// matches.
		if (buykey.contains("fxh_")) {
			// 不消耗的
			Log.i("UNITY", "调用了2");
			SKU_noconsume = buykey;

		} else if (buykey.contains("xh_")) {
			// 消耗的
			SKU_consume = buykey;
			Log.i("UNITY", "调用了1");
		}

		Log.i("UNITY", "调用了3");

		String payload = "";

		Log.i("UNITY", "调用了5");

		// RC_REQUEST lets mHelper recognise this flow's result when it arrives in
		// onActivityResult.
		mHelper.launchPurchaseFlow(MainActivity.currentMainActivity, buykey,
				RC_REQUEST, mPurchaseFinishedListener, payload);

		Log.i("UNITY", "调用了6");
		
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after setup in onCreate and again after an "Item Already Owned" purchase failure.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.i("UNITY", "调用了8");
			Log.i(TAG, "调用了Query inventoryfinished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("调用了Failed to queryinventory: " + result);
				return;
			}

			Log.i(TAG, "调用了Query inventorywas successful.");

			// Replaces the purchases field with every owned purchase, and this list is what gets
			// consumed below.
			purchases = inventory.getAllPurchases();
			
			Purchase premiumPurchase = inventory.getPurchase("fxh_005");
			// verifyDeveloperPayload returns true, so owning fxh_005 alone makes mIsPremium true.
			mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
			Log.i(TAG, "调用了User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
			
			// the premium item is kept, everything else gets consumed
			if (mIsPremium)  purchases.remove(premiumPurchase);
			
			// Consumes whatever remains, for example inventory {fxh_005, xh_010} with fxh_005 kept
			// consumes only xh_010. Results are only logged.
			mHelper.consumeAsync( purchases, mConsumeMultiFinishedListener);
			Log.i(TAG, "调用了Initial inventoryquery finished; enabling main UI.");

		}
	};
	/**
	 * Holds the last inventory snapshot and is reassigned on each query.
	 */
	List<Purchase> purchases =new ArrayList<Purchase>();
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases,List<IabResult> results)
		{
			Log.i(TAG, "调用了Consumptionfinished. List<Purchase>: " + purchases + ", List<IabResult>: "+results);							
		}
	};

		
	// Listener that's called when we finish a purchase
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (result.isFailure()) {
				// Unity still receives "0", and the re-query consumes the owned item unless it is
				// fxh_005, so a consumable stuck as owned can be bought again.
				if (result.getMessage().contains("Item Already Owned")) {
					SendToUnityMessage("0");
					mHelper.queryInventoryAsync(mGotInventoryListener);
					alert("Item Already Owned");
					pd.dismiss();
				} else {
					alert("Purchase failed");
					pd.dismiss();

				}
				return;
			}

			Log.i(TAG, "调用了Purchase finished: " + result.isFailure()
					+ ", purchase:" + purchase);
			if (!verifyDeveloperPayload(purchase)) {
				complain("调用了Error purchasing.Authenticity verification failed.");
				pd.dismiss();
				return;
			}
			Log.i(TAG, "调用了Purchase successful.");
			Log.i(TAG, "调用了purchase.getSku():" + purchase.getSku() + "##"+ SKU_consume);

			// SKU_consume was set by Pay for this flow; equals returns false when the field is
			// null.
			if (purchase.getSku().equals(SKU_consume)) {	//消耗品
				Log.i(TAG, "调用了Purchase is gas.Starting gas consumption.");
				// Unity is told of the purchase only after consumption succeeds, in
				// mConsumeFinishedListener.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else if (purchase.getSku().equals(SKU_noconsume)) {	//不消耗
				Log.i(TAG, "调用了Purchase ispremium upgrade. Congratulating user.");
				alert("Thank you forupgrading to premium!");
				// Nothing is consumed here. At the next inventory query only fxh_005 is kept, and
				// any other fxh_ item is consumed then.
				mIsPremium = true;
				pd.dismiss();
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return true;
	}

	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		// Shows a dialog whose single OK button only closes it; this activity must still be alive
		// to host it.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.i(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i("UNITY", "调用了8");
			Log.i(TAG, "调用了Consumptionfinished. Purchase: " + purchase
					+ ", result: " + result);
			// if we were disposed of in the meantime, quit.
			if (mHelper == null){
				pd.dismiss();
				return;
			}
			if (result.isSuccess()) {
				// successfully consumed, so we apply the effects of the item
				Log.i(TAG, "调用了Consumptionsuccessful. Provisioning.");
				
				// Sends the same "0" that the Item Already Owned path sends.
				SendToUnityMessage("0");
				pd.dismiss();
			} else {
				complain("Error whileconsuming: " + result);
				pd.dismiss();
			}
			Log.i(TAG, "调用了End consumptionflow.");
		}
	};

	void SendToUnityMessage(String message) {
		// Invokes method OnPayBack on the Unity GameObject named ManagerMain with the message
		// string.
		UnityPlayer.UnitySendMessage("ManagerMain", "OnPayBack", message);
	}

	// 关闭程序和app启动的方法
	@Override
	protected void onDestroy() {
		// Shuts down the Unity player before the activity's own teardown.
		mUnityPlayer.quit();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ACTION_MULTIPLE events go straight to Unity; others take normal dispatch, which reaches
		// the onKeyDown and onKeyUp overrides below.
		return event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer
				.injectEvent(event) : super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	/* API12 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "调用了onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// mHelper must see every result so the flow started with RC_REQUEST can finish and call
		// mPurchaseFinishedListener; results it does not claim go to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's
			// where you'd
			// perform any handling of activity results not related
			// to
			// in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.i(TAG, "调用了 onActivityResult handled by IABUtil.");
		}
	}
}
