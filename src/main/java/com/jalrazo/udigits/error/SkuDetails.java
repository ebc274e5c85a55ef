package com.jalrazo.udigits.error;

/**
 * What the store tells of a SKU for sale.
 */
public class SkuDetails {
	private String price;

	/**
	 * Held as the store's display text, not as a number.
	 */
	public SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
