package com.jalrazo.udigits.error;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's answer to an inventory query: the details of the SKUs asked about and the purchases
 * owned.
 */
public class Inventory {
	private Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/**
	 * Only this package fills it; a later entry for the same SKU replaces the earlier one.
	 */
	void addSkuDetails(String sku, SkuDetails details) {
		skuDetails.put(sku, details);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/**
	 * Null for a SKU whose details were not asked for.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}
}
