/*
 * Keeps at most one toast in a static field and replaces it on each call.
 */
package com.lansavel.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 同一時間只顯示一個 toast，新的文字取代畫面上的
 */
public class ToastAlone {
	private static Toast toast;

	public static void showToast(Context context, String text, int duration) {
		// Cancelling first stops the earlier toast from staying on screen ahead of the new one.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}
}
