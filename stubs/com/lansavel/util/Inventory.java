/*
 * Stand-in for Google Play in-app billing, which is not rebuilt here: it charges no one.
 */
package com.lansavel.util;

import java.util.HashMap;
import java.util.Map;

/** The purchases that are owned and not yet consumed, by sku. */
public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
