/*
 * Stand-in for the app store's in-app billing service, which no package registry serves. It owns
 * nothing at start, so it answers unpaid; it gives one list price for any SKU; it names the buy
 * screen's Intent but has no such screen. Only a test's own call marks a SKU owned or answers the
 * buy screen with RESULT_OK.
 */
package com.android.vending.billing;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingService {

	public static final String ACTION_BUY = "com.android.vending.billing.BUY";
	public static final String EXTRA_SKU = "sku";

	private static final Set<String> owned = new HashSet<String>();

	public static synchronized boolean isOwned(String sku) {
		return owned.contains(sku);
	}

	public static String getPrice(String sku) {
		return "0,99 €";
	}

	public static Intent getBuyIntent(String sku) {
		return new Intent(ACTION_BUY).putExtra(EXTRA_SKU, sku);
	}

	/** For tests only: the store now holds the SKU as bought. */
	public static synchronized void markOwned(String sku) {
		owned.add(sku);
	}

	/** For tests only: the data that the buy screen returns with RESULT_OK once the SKU is paid. */
	public static Intent completePurchase(String sku) {
		markOwned(sku);
		return new Intent().putExtra(EXTRA_SKU, sku);
	}

	/** For tests only: the store owns nothing again. */
	public static synchronized void reset() {
		owned.clear();
	}
}
