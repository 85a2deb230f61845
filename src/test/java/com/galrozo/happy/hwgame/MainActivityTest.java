/*
 * Robolectric tests that drive MainActivity against the in-memory store of
 * IInAppBillingService.Stub and read what reaches the game from the log that
 * UnityPlayer.UnitySendMessage writes under tag "Unity". Purchases are signed with a key pair the
 * test makes, and start() gives the activity a helper on that key, so those purchases verify and
 * can be counted or consumed. pay() plays the store's purchase screen by answering the started
 * intent. The tests then check alerts, Unity messages and what the store still holds.
 */
package com.galrozo.happy.hwgame;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.IInAppBillingService;
import com.sdk.API;
import com.sdk.IabHelper;
import com.sdk.SDKUtility;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// the test's own keys: the key MainActivity ships with verifies no purchase
	static KeyPair sKeys;
	/**
	 * Alias of the store's static map, shared by every test; setUp empties it so purchases do not
	 * carry over.
	 */
	static final Map<String, String> sStore = IInAppBillingService.Stub.sPurchases;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		if (sKeys == null) sKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		sStore.clear();
	}

	// a purchase of sku signed with the test's key: {data, signature}
	static String[] signed(String sku) throws Exception {
		// The token is "token-" plus the sku, which the store's consumePurchase matches to remove
		// this purchase.
		String data = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku).put("developerPayload", "").toString();
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(sKeys.getPrivate());
		sig.update(data.getBytes());
		// The basic java.util encoder writes no line breaks, which Android's Base64.DEFAULT
		// decodes in verified().
		return new String[] { data, Base64.getEncoder().encodeToString(sig.sign()) };
	}

	static String[] hold(String sku) throws Exception {
		String[] purchase = signed(sku);
		sStore.put(purchase[0], purchase[1]);
		return purchase;
	}

	// MainActivity with its helper replaced by one on the test's key, set up the same way
	void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// getEncoded gives the X.509 form that verified() expects.
		activity.mHelper = new IabHelper(activity, Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded()));
		// Replays setup with the new helper, sending the inventory to the activity's own listener.
		activity.mHelper.startSetup(result -> activity.mHelper.queryInventoryAsync(activity.mGotInventoryListener));
		// Runs the main looper so the service connection, and the query it triggers, finish before
		// start() returns.
		shadowOf(getMainLooper()).idle();
	}

	// the game buys sku; the purchase screen answers with resultCode and the purchase, which the store holds once paid
	void pay(String sku, int resultCode, String[] purchase) {
		API.PayMoney(sku, 1, "order", "USD");
		shadowOf(getMainLooper()).idle();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.RC_REQUEST, screen.requestCode);
		// The store holds the purchase only when paid, so a later consume can find it by token.
		if (resultCode == Activity.RESULT_OK) sStore.put(purchase[0], purchase[1]);
		// The extras always say success; for RESULT_CANCELED handleActivityResult overrides them
		// with code 1.
		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		shadowOf(activity).receiveResult(screen.intent, resultCode, answer);
	}

	static String unity() {
		StringBuilder messages = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.append(item.msg);
		return messages.toString();
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void launchShowsUnityAndConsumesAllButPremium() throws Exception {
		hold("xh_001");
		String[] premium = hold("fxh_005");
		// Both purchases stay in the store and mIsPremium stays false for this activity.
		MainActivity shipped = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shipped.mUnityPlayer.isShown());
		assertEquals(shipped.getString(R.string.app_name), shipped.getTitle().toString());
		assertEquals(2, sStore.size());
		assertFalse(shipped.mIsPremium);
		start();
		// With the test's key both purchases verify; only the premium sku fxh_005 is left in the
		// store.
		assertEquals(Collections.singleton(premium[0]), sStore.keySet());
		assertTrue(activity.mIsPremium);
	}

	@Test
	public void unityPlayerGetsTheActivitysEvents() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		final StringBuilder calls = new StringBuilder();
		// Replaced after setup, so only the calls below are recorded, in order.
		a.mUnityPlayer = new UnityPlayer(a) {
			public void pause() { calls.append("pause "); }
			public void resume() { calls.append("resume "); }
			public void windowFocusChanged(boolean hasFocus) { calls.append("focus "); }
			public void configurationChanged(Configuration newConfig) { calls.append("configuration "); }
			public boolean injectEvent(InputEvent event) { calls.append(event instanceof KeyEvent ? "key " : "motion "); return true; }
			public void quit() { calls.append("quit"); }
		};
		Configuration turned = new Configuration(a.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.pause().resume().windowFocusChanged(true).configurationChange(turned);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		a.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
		// This pause gives the second "pause"; stop adds nothing and destroy gives "quit".
		controller.pause().stop().destroy();
		assertEquals("pause resume focus configuration key key key motion motion pause quit", calls.toString());
	}

	@Test
	public void scriptCallsWithoutTheStore() {
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLog.clear();
		API.InitSdk();
		API.Login();
		API.LogOut();
		API.GameCenter();
		shadowOf(getMainLooper()).idle();
		// The four calls are expected to log four different messages under tag "UNITY", which
		// unity() does not read.
		assertEquals(4, ShadowLog.getLogsForTag("UNITY").stream().map(item -> item.msg).distinct().count());
		assertEquals("USD 1#USD 3#USD 11.4#USD 16.4#USD 1.4#USD 2#USD 5#", API.PriceInfo());
		// Expected to reach the game with object "Main" and the method name unchanged.
		SDKUtility.SendMessage("LoginCallBcak", "{}");
		assertEquals("Main.LoginCallBcak({})", unity());
	}

	@Test
	public void paidConsumableIsConsumedAndReported() throws Exception {
		start();
		pay("xh_001", Activity.RESULT_OK, signed("xh_001"));
		// Reported to the game with code 0, and the empty store shows the purchase was consumed.
		assertEquals("ManagerMain.OnPayBack(0)", unity());
		assertTrue(sStore.isEmpty());
	}

	@Test
	public void paidPremiumIsKept() throws Exception {
		start();
		// fxh_002 is kept in the store, announced by an alert, and not reported to the game.
		pay("fxh_002", Activity.RESULT_OK, signed("fxh_002"));
		assertEquals("Thank you forupgrading to premium!", alert());
		assertTrue(activity.mIsPremium);
		assertEquals(1, sStore.size());
		assertEquals("", unity());
	}

	@Test
	public void cancelledOrUnverifiedPurchaseFails() throws Exception {
		start();
		String[] purchase = signed("xh_001");
		pay("xh_001", Activity.RESULT_CANCELED, purchase);
		assertEquals("Purchase failed", alert());
		// Same signature over changed data: verified() rejects it, giving response 6 and no
		// purchase.
		pay("xh_001", Activity.RESULT_OK, new String[] { purchase[0].replace("xh_001", "xh_002"), purchase[1] });
		assertEquals("Purchase failed", alert());
		assertEquals("", unity());
	}

	@Test
	public void ownedItemIsReportedAndConsumed() throws Exception {
		start();
		hold("xh_001");
		// The store already holds xh_001, so getBuyIntent answers 7 and no screen starts; the held
		// item is still expected to be reported and consumed.
		API.PayMoney("xh_001", 1, "order", "USD");
		shadowOf(getMainLooper()).idle();
		assertEquals("Item Already Owned", alert());
		assertEquals("ManagerMain.OnPayBack(0)", unity());
		assertTrue(sStore.isEmpty());
	}
}
