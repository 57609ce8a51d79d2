/*
 * Both methods drop the message unless PublicUtils.LOG_SWITCH is true at the moment of the call.
 */
package com.lansavel.util;

import android.util.Log;

/**
 * 依 PublicUtils.LOG_SWITCH 輸出除錯訊息
 */
public class LogUtil {
	public static void printInfo(String tag, String msg) {
		if (PublicUtils.LOG_SWITCH) {
			Log.i(tag, msg);
		}
	}

	public static void printError(String tag, String msg) {
		if (PublicUtils.LOG_SWITCH) {
			Log.e(tag, msg);
		}
	}
}
