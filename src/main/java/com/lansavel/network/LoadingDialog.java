/*
 * Wraps a title-less Dialog whose only content is an indeterminate ProgressBar, shown and closed
 * by the caller around page loads.
 */
package com.lansavel.network;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 網頁載入時顯示的進度對話框
 */
public class LoadingDialog {
	private final Dialog dialog;

	/**
	 * The no-title feature has to be requested before setContentView, because Android rejects
	 * feature requests once content has been added.
	 */
	public LoadingDialog(Activity activity) {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(activity));
	}

	public void show() {
		dialog.show();
	}

	public boolean isShow() {
		return dialog.isShowing();
	}

	public void close() {
		dialog.dismiss();
	}
}
