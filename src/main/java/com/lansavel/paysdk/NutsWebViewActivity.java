/*
 * Shows a payment web page in a WebView and hands a payment outcome back to the activity that
 * started it. The page URL comes from the "url" intent extra. The page's script calls
 * depositResult to finish with its own code, or depositBillingResult to start a Google Play
 * purchase. That purchase goes to LansaVelLib.verifySignature on a background task, and only a
 * "verified":true reply leads to consuming it. A successful consume reports
 * GOOGLE_PURCHASE_FINISH. Every exit goes through intentHandleResult, while mCommodityId,
 * resultCodeS and resultModelBase64StringS carry state between the asynchronous callbacks.
 */
package com.lansavel.paysdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.Toast;

import com.lansavel.api.UserEvents;
import com.lansavel.network.LoadingDialog;
import com.lansavel.network.LansaVelLib;
import com.lansavel.util.IabHelper;
import com.lansavel.util.IabResult;
import com.lansavel.util.Inventory;
import com.lansavel.util.LogUtil;
import com.lansavel.util.PublicUtils;
import com.lansavel.util.Purchase;
import com.lansavel.util.ToastAlone;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * 由cp程序呼叫，webview相關動作的activity
 */
public class NutsWebViewActivity extends FragmentActivity {
	private static final String TAG = "WebViewActivity";
	/**
	 * Read in onCreate to set PublicUtils.LOG_SWITCH, which also decides whether the billing-setup
	 * failure toast is shown.
	 */
	public final static String EXTRA_DEBUG_ENABLE = "debug_enable";
	/** 處理結果 */
	public final static String HANDLE_RESULT_KEY = "HANDLE_RESULT_KEY";
	/**
	 * Holds the model string in the result intent: the page's own string after depositResult, an
	 * empty string on billing paths, or null when the user leaves before the page reports.
	 */
	public final static String HANDLE_RESULT_MODEL = "HANDLE_RESULT_MODEL";
	/**
	 * Given to setResult as the result code, so the caller sees 100 for every outcome and must
	 * read HANDLE_RESULT_KEY for the real status.
	 */
	public final static int REQUEST_CODE = 100;
	public final static int REQUEST_SERVICE_CODE = 200;
	/**
	 * Values stored under HANDLE_RESULT_KEY; PAY_ERROR and PAY_FAILED come from requestTask,
	 * GOOGLE_PURCHASE_FINISH only from a successful consume.
	 */
	public final static int PAY_SUCCESS = 1;//PAY success
	public final static int PAY_FAILED = 0;//PAY failed
	public final static int PAY_ERROR = -1;//PAY error
	public final static int GOOGLE_PURCHASE_FINISH = 2;//Google PURCHASE_FINISH
	private WebView webView;
	/**
	 * Created on the main thread in onCreate; JavaScript callbacks and the delayed progress hiding
	 * post through it so their work runs on the UI thread.
	 */
	private Handler handler;
	private ProgressBar pb;
	private LinearLayout cancelLinear;
	/**
	 * Uppercased and appended to the joined data in validateMac before hashing.
	 */
	private static final String UDB_SECURE_KEY = "YOUR_UDB_SECURE_KEY";//配置的udb key
	/**
	 * Built in initIabHelper and used for launching, consuming and routing activity results of
	 * purchases.
	 */
	private IabHelper mHelper;//谷歌支付

	/**
	 * Runs verifySignature off the main thread and expects exactly ten strings in this order:
	 * payload, signature, item type, order id, original JSON, package name, state, time, sku,
	 * token; fewer would throw at the strs index.
	 */
	private class requestTask extends AsyncTask<String, String, String> {
		LansaVelLib lib;
		String requestResult = null;
		Purchase purchase;

		public requestTask(Activity activity, Purchase purchase) {
			lib = LansaVelLib.getInstance(activity);
			this.purchase = purchase;
		}

		@Override
		protected String doInBackground(String... strs) {
			try {
				// User, game, server and package values come from UserEvents static fields, with
				// the ten purchase fields placed between them.
				requestResult = lib.verifySignature(UserEvents.USER_ID,
						UserEvents.GAME_PARAMTER, UserEvents.SERVER_PARAMTER,
						strs[0], strs[1], strs[2], strs[3], strs[4], strs[5],
						strs[6], strs[7], strs[8], strs[9],
						UserEvents.PACKAGE_PARAMTER);
				
				LogUtil.printError("", "UserEvents.USER_ID : "+UserEvents.USER_ID);
				LogUtil.printError("", "requestResult : "+requestResult);
				
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return requestResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The cancelled branch builds the task with a null purchase, so the server call still
			// happens but nothing is reported and the activity stays open.
			if (purchase == null) {
				return;
			}
			// 伺服器驗證通過才消耗並回報；驗證失敗或連不上時保留購買，回報失敗
			if (result != null && result.contains("\"verified\":true")) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else {
				// A null reply gives PAY_ERROR (-1) and any reply without the marker gives
				// PAY_FAILED (0); either way the purchase is left unconsumed and the activity
				// finishes.
				intentHandleResult(result == null ? PAY_ERROR : PAY_FAILED, "");
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// When the extra is absent the current LOG_SWITCH value is kept.
		PublicUtils.LOG_SWITCH = getIntent().getBooleanExtra(EXTRA_DEBUG_ENABLE, PublicUtils.LOG_SWITCH);
		handler = new Handler();
		webView = new WebView(this);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setBackgroundColor(1);// 背景透明
		webView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.FILL_PARENT));
		setContentView(webView);

		pb = new ProgressBar(getApplicationContext());
		cancelLinear = new LinearLayout(getApplicationContext());
		cancelLinear.setGravity(Gravity.RIGHT + Gravity.TOP);

		setWebView();
		webView.requestFocus();
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings()
				.setJavaScriptCanOpenWindowsAutomatically(true);
		// setInterface4JavaScript registers new objects under these same two names; the later
		// registration replaces these.
		webView.addJavascriptInterface(this, "android_interface");
		webView.addJavascriptInterface(this, "billing_interface");
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDomStorageEnabled(true);

		// getExtrasUrl returns null when the intent has no "url" extra.
		webView.loadUrl(getExtrasUrl());
		setInterface4JavaScript();


		// Billing setup runs asynchronously and finishes after the page has started loading.
		initIabHelper();
	}//onCreate

	//google支付
	private void initIabHelper(){
		mHelper=new IabHelper(this, UserEvents.BASE64ENCODEKEY);
		mHelper.enableDebugLogging(true);
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// On failure no inventory query runs, so no leftover purchase is consumed here.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					LogUtil.printError(TAG, "Problem setting up in-app billing: " + result);
					if (PublicUtils.LOG_SWITCH) {
                        ToastAlone.showToast(getApplicationContext(), "请配置google play支持付费应用,否则不能通过google play支付", Toast.LENGTH_LONG);
                    }
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				LogUtil.printInfo(TAG, "Setup successful. Querying inventory.");
				// The inventory listener is what consumes a leftover purchase for mCommodityId.
				mHelper.queryInventoryAsync(null, mGotInventoryListener);
			}
		});

	}//initIabHelper

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory){
			LogUtil.printInfo(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			LogUtil.printInfo(TAG, "Query inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */
			// Check for gas delivery -- if we own gas, we should fill up the tank immediately
			if(mCommodityId==null){
				return;
			}

			Purchase commodityPurchase = inventory.getPurchase(mCommodityId);
			// A matching purchase is consumed without server verification, and a successful
			// consume then finishes with GOOGLE_PURCHASE_FINISH through mConsumeFinishedListener.
			if (commodityPurchase != null && verifyDeveloperPayload(commodityPurchase)) {
				LogUtil.printInfo(TAG, "We have gas. Consuming it.");
				mHelper.consumeAsync(inventory.getPurchase(mCommodityId), mConsumeFinishedListener);
				return;
			}

			LogUtil.printInfo(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	/**
	 * Returns true for a null purchase or a null or empty payload and false for any non-empty
	 * payload. Purchases started by depositBillingResult carry a non-empty timestamp payload, so
	 * this returns false for them.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		if (p != null) {
			String payload = p.getDeveloperPayload();
			if (payload == null || payload.length() == 0) {
				return true;
			}
			return false;
		}
		return true;
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtil.printInfo(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			// When a consume fails nothing is reported and the activity stays open.
			if (result.isSuccess()) {
				LogUtil.printInfo(TAG, "Consumption successful. Provisioning.");
				intentHandleResult(GOOGLE_PURCHASE_FINISH,"");
			}
			LogUtil.printError(TAG, "End consumption flow.");
		}
	};

	/**
	 * Same confirm dialog as the back key: leaving returns the last depositResult values, or
	 * PAY_ERROR and null if the page never reported.
	 */
	public void cancelClick() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("您确定要退出支付页面吗?");
		dialog.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				intentHandleResult(resultCodeS,resultModelBase64StringS);
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		dialog.show();
	}

	private LoadingDialog ld;

	/**
	 * The dialog is created once and reused; the isShow check stops repeated progress updates from
	 * showing it again.
	 */
	private void showProgress() {
		if (ld == null) {
			ld = new LoadingDialog(this);
		}

		if (!ld.isShow()) {
			ld.show();
		}
	}

	private void dismissProgress() {
		if (ld != null && ld.isShow()) {
			ld.close();
		}
	}

	private String mac;

	/**
	 * 以除第一個以外的參數加上密鑰計算 MD5 mac。
	 *
	 * @param params
	 * @return
	 */
	public boolean validateMac(String... params) {
		// params[0] is the expected digest. The rest are joined with no separator, the uppercased
		// key is appended, and the result is hashed with MD5 over UTF-8 and compared ignoring
		// case. For example, ("ab12","x","y") hashes "xy" plus the key and compares that with
		// "ab12". With no params the length check makes this return false.
		StringBuilder str = new StringBuilder();
		for (int i = 1; i <= params.length - 1; i++) {
			str.append(params[i]);
		}
		str.append(UDB_SECURE_KEY.toUpperCase());
		mac = PublicUtils.getMD5(str.toString(), "utf-8");
		if (mac != null && mac.length() > 0 && params.length > 0) {
			if (mac.equalsIgnoreCase(params[0])) {
				return true;
			}
		}
		return false;
	}

	private String getExtrasUrl() {
		String url = null;
		Intent intent = getIntent();
		// Without the extra the method returns null.
		if (intent.hasExtra("url")) {
			Bundle b = intent.getExtras();
			url = b.getString("url");
		}
		return url;
	}

	@SuppressLint("NewApi")
	private void setWebView() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				LogUtil.printInfo("webView", "onLoadResource : " + url);
				super.onLoadResource(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels that load with no prompt to the user.
				handler.cancel();
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				super.onFormResubmission(view, dontResend, resend);
				view.requestFocusFromTouch();
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				LogUtil.printInfo("webView", "shouldOverrideKeyEvent");
				return super.shouldOverrideKeyEvent(view, event);
			}

			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
				LogUtil.printInfo("webView", "onUnhandledKeyEvent");
				super.onUnhandledKeyEvent(view, event);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				LogUtil.printInfo("webView", "WebChromeClient onReceivedTitle : " + title + " ; "
						+ title.equals("儲值成功"));
				super.onReceivedTitle(view, title);
			}

			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				String title = view.getTitle();
				// Progress from 1 to 99 shows the bar and dialog; 0 and 100 fall to the else
				// branch.
				if (newProgress > 0 && newProgress < 100) {
					pb.setVisibility(ProgressBar.VISIBLE);
					pb.setProgress(newProgress);
					showProgress();
				} else {
					// A null title or a title of "jump..." leaves the dialog up; any other title
					// hides it 300 ms later.
					if (title != null && !title.equals("jump...")) {
						pb.setProgress(100);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pb.setVisibility(View.GONE);
								dismissProgress();
							}
						}, 300);
					}
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
										  boolean isUserGesture, Message resultMsg) {
				LogUtil.printInfo("webView", "onCreateWindow");
				view.requestFocusFromTouch();
				return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
									 JsResult result) {
				LogUtil.printInfo("webView", "onJsAlert");
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onRequestFocus(WebView view) {
				LogUtil.printInfo("webView", "onRequestFocus");
				super.onRequestFocus(view);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				LogUtil.printInfo("webView", "onJsConfirm");
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				LogUtil.printInfo("webView", "onJsPrompt");
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				LogUtil.printInfo("webView", "onJsBeforeUnload");
				return super.onJsBeforeUnload(view, url, message, result);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				LogUtil.printInfo("webView", "shouldOverrideUrlLoading");
				return true;
			}
		});
	}

	/**
	 * Defaults returned by the exit dialogs when the page has not called depositResult yet.
	 */
	private int resultCodeS = PAY_ERROR;
	private String resultModelBase64StringS = null;
	/**
	 * Passed to launchPurchaseFlow; the purchase result returns through onActivityResult.
	 */
	static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow

	private String mCommodityId=null;

	/**
	 * 注入 js方法，方便网页点击按钮时呼叫
	 */
	private void setInterface4JavaScript() {
		webView.addJavascriptInterface(new Object() {
			/**
			 * 充值结果方法, 充值动作结束网页会呼叫此方法，告知客户端方是否成功。
			 */
			@JavascriptInterface
			public void depositResult(final int resultCode, final String resultModelBase64String) {
				// JavaScript interface methods run on a WebView background thread, so the state
				// change and finish are posted to the UI thread.
				handler.post(new Runnable() {
					public void run() {

						resultCodeS = resultCode;
						resultModelBase64StringS = resultModelBase64String;

						// The page's code passes through unchanged and may be a value outside the
						// PAY_ constants.
						intentHandleResult(resultCodeS,resultModelBase64StringS);
					}
				});
			}

		}, "android_interface");

		//Android网页充值按钮request google schme
		webView.addJavascriptInterface(new Object() {
			/**
			 * 网页请求google支付时呼叫此方法，启动购买流程。
			 */
			@JavascriptInterface
			public void depositBillingResult(final String commodityId) {
				handler.post(new Runnable() {
					public void run() {
						// The millisecond timestamp becomes the developer payload; it is later
						// sent as strs[0] to verifySignature and makes verifyDeveloperPayload
						// return false.
						String payload = System.currentTimeMillis()+"";
						// Kept so a later inventory query can look up a purchase for this product.
						mCommodityId=commodityId;

						LogUtil.printInfo(TAG, "mCommodityId : "+mCommodityId);
						 mHelper.launchPurchaseFlow(NutsWebViewActivity.this,
								 commodityId,RC_REQUEST, mPurchaseFinishedListener,payload);

					}
				});
			}

		}, "billing_interface");
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// On failure nothing is reported and the activity stays open.
			if (result.isFailure()) {
				LogUtil.printError(TAG, "result.isFailure ...");
				LogUtil.printError("", "UserEvents.USER_ID : "+UserEvents.USER_ID);
				return;
			}
			if (purchase!=null) {
				 new requestTask(NutsWebViewActivity.this, purchase).execute(purchase.getDeveloperPayload(),
						purchase.getSignature(), 
					purchase.getItemType(), 
					purchase.getOrderId(), 
					purchase.getOriginalJson(), 
					purchase.getPackageName(), 
					purchase.getPurchaseState() + "", 
					purchase.getPurchaseTime() + "", 
					purchase.getSku(), 
					purchase.getToken());
			} else {
				 // All ten slots get the same string; with a null purchase, onPostExecute ignores
				 // the reply.
				 new requestTask(NutsWebViewActivity.this, null).execute("usercancelled", 
						"usercancelled",
						"usercancelled",
						"usercancelled",
						"usercancelled",
						"usercancelled",
						"usercancelled",
						"usercancelled",
						"usercancelled",
						"usercancelled");
			}

			LogUtil.printError(TAG, "Purchase successful.");
			if(purchase!=null){
				LogUtil.printError(TAG, "mCommodityId : "+mCommodityId);
				LogUtil.printError(TAG, "purchase : "+purchase);

			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data can be null, so only the log is guarded; the helper still receives the call.
		if(data!=null){
			LogUtil.printInfo(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		}

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			LogUtil.printInfo(TAG, "onActivityResult handled by IABUtil.");
		}

	}

	private void intentHandleResult(int resultCode, String resultModel) {

		Intent intent = new Intent();
		intent.putExtra(HANDLE_RESULT_KEY, resultCode);
		intent.putExtra(HANDLE_RESULT_MODEL, resultModel);
		// Every outcome uses REQUEST_CODE as the result code, and finish follows at once, so each
		// path ends the activity.
		setResult(REQUEST_CODE, intent);

		finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key always opens the dialog and returns true, so only the dialog's positive
		// button leaves the page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("您確定要退出支付頁面嗎?");
			dialog.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					intentHandleResult(resultCodeS,resultModelBase64StringS);
				}
			});
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dialog.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


}
