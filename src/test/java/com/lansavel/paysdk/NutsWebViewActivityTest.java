/*
 * Drives NutsWebViewActivity under Robolectric the way a game and its page do. start() launches it
 * with a url and a debug flag, callPage() calls the JavaScript bridges, and buy() feeds a signed
 * store answer back into the activity. Purchases are checked end to end against a local
 * PaymentServerStub: its port is written into LansaVelLib.VERIFY_URL, and
 * UserEvents.BASE64ENCODEKEY holds the matching public key. These static fields outlive each test,
 * so setUp and paymentServer rewrite the ones the assertions depend on. Results are read back as
 * the activity's result code and intent extras.
 */
package com.lansavel.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lansavel.api.UserEvents;
import com.lansavel.network.LansaVelLib;
import com.lansavel.network.PaymentServerStub;
import com.lansavel.util.IabHelper;
import com.lansavel.util.PublicUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NutsWebViewActivityTest {
	private static final String URL = "https://pay.example/deposit";

	@Before
	public void setUp() {
		// LOG_SWITCH is static and survives between tests in the same JVM, so each test starts
		// with it off.
		PublicUtils.LOG_SWITCH = false;
	}

	/** Starts the activity as a game does. */
	private static NutsWebViewActivity start(boolean debug) {
		Intent intent = new Intent().putExtra("url", URL).putExtra(NutsWebViewActivity.EXTRA_DEBUG_ENABLE, debug);
		// setup() runs create, start and resume, so the page load and billing setup have already
		// happened when this returns.
		return Robolectric.buildActivity(NutsWebViewActivity.class, intent).setup().get();
	}

	private static WebView webView(Activity activity) {
		// Assumes the activity's WebView is the first child of the content view.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Calls a JavaScript interface method as the page does: only annotated methods are reachable. */
	private static void callPage(Activity activity, String name, String method, Object... args) throws Exception {
		// Every public method with that name is invoked, including each overload. If no method
		// matches, nothing is called and nothing fails here.
		Object bridge = shadowOf(webView(activity)).getJavascriptInterface(name);
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				assertNotNull(method + " is not a @JavascriptInterface", m.getAnnotation(JavascriptInterface.class));
				// Lets the reflective call through even when the bridge's own class is not public.
				m.setAccessible(true);
				m.invoke(bridge, args);
			}
		}
		// Runs whatever the bridge method posted to the main thread before the caller checks its
		// assertions.
		shadowOf(activity.getMainLooper()).idle();
	}

	private static boolean logged(String msg) {
		// The match is on the exact message text, across all tags.
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(msg));
	}

	@Test
	public void pageOpensWithLoadingDialogWhileLoading() {
		NutsWebViewActivity activity = start(false);
		WebView web = webView(activity);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(web.getSettings().getDomStorageEnabled());
		// Progress below 100 must show the loading dialog.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		shadowOf(web).pushEntryToHistory(URL);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		// The dialog is checked only after the main looper clock moves 300 ms, so closing it need
		// not happen synchronously at progress 100.
		shadowOf(activity.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
		assertFalse(loading.isShowing());
	}

	@Test
	public void depositResultFinishesWithCodeAndModel() throws Exception {
		NutsWebViewActivity activity = start(false);
		// The second argument is an opaque model string. It must come back unchanged in the
		// HANDLE_RESULT_MODEL extra.
		callPage(activity, "android_interface", "depositResult", NutsWebViewActivity.PAY_SUCCESS, "bW9kZWw=");
		assertTrue(activity.isFinishing());
		ShadowActivity shadow = shadowOf(activity);
		// The result code is the SDK's REQUEST_CODE rather than RESULT_OK, and the outcome travels
		// in HANDLE_RESULT_KEY.
		assertEquals(NutsWebViewActivity.REQUEST_CODE, shadow.getResultCode());
		assertEquals(NutsWebViewActivity.PAY_SUCCESS, resultKey(activity));
		assertEquals("bW9kZWw=", shadow.getResultIntent().getStringExtra(NutsWebViewActivity.HANDLE_RESULT_MODEL));
	}

	@Test
	public void leavingAsksFirstAndReturnsLastResult() {
		NutsWebViewActivity activity = start(false);
		// Both down and up are sent, so the test holds whether the activity reacts to the press or
		// to the release.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertFalse(activity.isFinishing());
		// The negative button has to leave the activity running.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		// cancelClick opens the same confirmation. Accepting it finishes with PAY_ERROR and no
		// model extra.
		activity.cancelClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(NutsWebViewActivity.REQUEST_CODE, shadowOf(activity).getResultCode());
		assertEquals(NutsWebViewActivity.PAY_ERROR, resultKey(activity));
		assertNull(shadowOf(activity).getResultIntent().getStringExtra(NutsWebViewActivity.HANDLE_RESULT_MODEL));
	}

	@Test
	public void validateMacChecksMd5OfParamsAndKey() {
		NutsWebViewActivity activity = start(false);
		// MD5 of "ab" + "YOUR_UDB_SECURE_KEY"
		assertTrue(activity.validateMac("2F4596321F0378C96319361B99E36525", "a", "b"));
		// Changing only the last parameter changes the digest, so the same mac must fail.
		assertFalse(activity.validateMac("2F4596321F0378C96319361B99E36525", "a", "c"));
	}

	@Test
	public void billingSetUpQueriesInventoryAndLogsOnlyWhenDebugEnabled() {
		// Both activities are started in one test. The first assertion runs before the
		// debug-enabled start, so it sees only the first activity's logs.
		start(false);
		assertFalse(logged("Setup successful. Querying inventory."));
		start(true);
		assertTrue(logged("Setup successful. Querying inventory."));
		assertTrue(logged("Query inventory was successful."));
	}

	/** The store stand-in answers paid for gem100, signed with signingKey, as Google Play would. */
	private static void buy(NutsWebViewActivity activity, PrivateKey signingKey) throws Exception {
		callPage(activity, "billing_interface", "depositBillingResult", "gem100");
		ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
		// The developerPayload is echoed from the store intent, as a real store answer would carry
		// it.
		String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.game\",\"productId\":\"gem100\","
				+ "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok\",\"developerPayload\":\""
				+ store.intent.getStringExtra("developerPayload") + "\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(signingKey);
		// The signature covers these exact UTF-8 bytes, and this same string is what gets sent on
		// as originalJson.
		signer.update(json.getBytes("UTF-8"));
		Intent paid = new Intent().putExtra(IabHelper.RESPONSE_CODE, 0)
				.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, json)
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, Base64.getEncoder().encodeToString(signer.sign()));
		shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, paid);
		// Polls for up to 100 × 100 ms = 10 s. If the activity never finishes, the loop ends
		// quietly and the caller's assertions fail instead.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(100); // the payment server answers in the background
			shadowOf(activity.getMainLooper()).idle();
		}
	}

	/** The game's Google Play key, and the payment-server stand-in checking it, which the SDK is pointed at. */
	private static HttpServer paymentServer(KeyPair keys) throws Exception {
		// The X.509-encoded public key is placed where the SDK reads it, and the same key is
		// handed to the server.
		UserEvents.BASE64ENCODEKEY = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		// Port 0 lets the OS pick a free port, which is then read back into VERIFY_URL.
		HttpServer server = PaymentServerStub.start(0, UserEvents.BASE64ENCODEKEY);
		LansaVelLib.VERIFY_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
		return server;
	}

	private static int resultKey(Activity activity) {
		// A missing extra reads as 0.
		return shadowOf(activity).getResultIntent().getIntExtra(NutsWebViewActivity.HANDLE_RESULT_KEY, 0);
	}

	@Test
	public void googlePlayPurchaseIsVerifiedConsumedAndReported() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		UserEvents.USER_ID = "player1";
		HttpServer server = paymentServer(keys);
		try {
			NutsWebViewActivity activity = start(true);
			callPage(activity, "billing_interface", "depositBillingResult", "gem100");
			ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(NutsWebViewActivity.RC_REQUEST, store.requestCode);
			// A cancelled store result with no data must neither finish the activity nor be
			// mistaken for a purchase. It only logs a failure.
			shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
			assertFalse(activity.isFinishing());
			assertTrue(logged("result.isFailure ..."));

			buy(activity, keys.getPrivate());
			// The server's raw answer is logged verbatim, so this also shows the verify request
			// reached it.
			assertTrue(logged("requestResult : {\"verified\":true}"));
			assertEquals(NutsWebViewActivity.GOOGLE_PURCHASE_FINISH, resultKey(activity));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void googlePlayPurchaseIsNeitherConsumedNorReportedPaidUnlessTheServerVerifiesIt() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		HttpServer server = paymentServer(keys);
		try {
			NutsWebViewActivity forged = start(true);
			// The purchase is signed with an unrelated key pair, so the server answers verified
			// false.
			buy(forged, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
			assertEquals(NutsWebViewActivity.PAY_FAILED, resultKey(forged));
		} finally {
			server.stop(0);
		}
		// VERIFY_URL still points at the stopped server's port, so the request fails and the
		// result is PAY_ERROR.
		NutsWebViewActivity serverDown = start(true);
		buy(serverDown, keys.getPrivate());
		assertEquals(NutsWebViewActivity.PAY_ERROR, resultKey(serverDown));
		// Covers both purchases: neither the forged one nor the unverified one may reach
		// consumption.
		assertFalse(logged("Consumption successful. Provisioning."));
	}
}
