package com.jalrazo.udigits.error;

/**
 * A SKU that the store holds as bought.
 */
public class Purchase {
	private String sku;

	/**
	 * Only the SKU is kept; the billing helper builds one for each owned or just-bought SKU.
	 */
	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
