/*
 * Posts a Google Play purchase's fields as a UTF-8 form to VERIFY_URL and returns the response
 * body as text, leaving its meaning to the caller. One shared instance comes from getInstance. The
 * URL is a mutable static that is read on every call, so pointing it elsewhere takes effect at
 * once. Timeouts come out as TimeoutException, and every other network or HTTP failure comes out
 * as IOException.
 */
package com.lansavel.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeoutException;

/**
 * 與 Lansavel 支付伺服器溝通
 */
public class LansaVelLib {
	/** 支付伺服器的驗證位址，遊戲可改 */
	public static String VERIFY_URL = "http://127.0.0.1:8090/verify";
	private static final int TIMEOUT_MS = 15000;
	private static LansaVelLib instance;

	/**
	 * The context is ignored. The lock keeps two threads from each creating their own instance.
	 */
	public static synchronized LansaVelLib getInstance(Context context) {
		if (instance == null) {
			instance = new LansaVelLib();
		}
		return instance;
	}

	/**
	 * 把 Google Play 的購買資料送到支付伺服器驗證簽名，回傳伺服器的回應。
	 */
	public String verifySignature(String userId, String game, String server, String developerPayload,
			String signature, String itemType, String orderId, String originalJson, String packageName,
			String purchaseState, String purchaseTime, String sku, String token, String gamePackageName)
			throws TimeoutException, IOException {
		String[] names = {"userId", "game", "server", "developerPayload", "signature", "itemType", "orderId",
				"originalJson", "packageName", "purchaseState", "purchaseTime", "sku", "token", "gamePackageName"};
		String[] values = {userId, game, server, developerPayload, signature, itemType, orderId,
				originalJson, packageName, purchaseState, purchaseTime, sku, token, gamePackageName};
		StringBuilder form = new StringBuilder();
		// The names and values are paired by index, so both arrays must keep the same order. A
		// null value becomes an empty one. For example, userId "a b" and a null game give
		// "userId=a+b&game=&...".
		for (int i = 0; i < names.length; i++) {
			form.append(i == 0 ? "" : "&").append(names[i]).append('=')
					.append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(VERIFY_URL).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is an error, including other 2xx codes such as 204. A
			// connection that is refused reaches the caller as a plain IOException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + VERIFY_URL);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			// A connect or read timeout is rethrown as TimeoutException with the original
			// exception kept as its cause.
			throw (TimeoutException) new TimeoutException(e.getMessage()).initCause(e);
		} finally {
			// Runs on every path, including success, a non-200 status and a timeout.
			conn.disconnect();
		}
	}
}
