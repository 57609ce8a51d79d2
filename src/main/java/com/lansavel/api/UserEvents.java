/*
 * Static fields that the caller fills in and the SDK reads; nothing here sets defaults or checks
 * them.
 */
package com.lansavel.api;

/**
 * 遊戲在啟動 NutsWebViewActivity 之前設定的資料
 */
public class UserEvents {
	public static String USER_ID;
	public static String GAME_PARAMTER;
	public static String SERVER_PARAMTER;
	public static String PACKAGE_PARAMTER;
	/** Google Play 公鑰 (base64) */
	public static String BASE64ENCODEKEY;
}
