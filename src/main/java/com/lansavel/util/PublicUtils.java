/*
 * Holds the global log switch and an MD5 hex helper.
 */
package com.lansavel.util;

import java.security.MessageDigest;

public class PublicUtils {
	/** 除錯輸出開關 */
	public static boolean LOG_SWITCH = false;

	/**
	 * 以指定編碼計算文字的 MD5，十六進位小寫；無法計算時回傳 null。
	 */
	public static String getMD5(String text, String charset) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(charset))) {
				// "%02x" zero-pads each byte and prints a negative byte unsigned, for example 0x0a
				// as "0a" and -1 as "ff", so the result is always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
