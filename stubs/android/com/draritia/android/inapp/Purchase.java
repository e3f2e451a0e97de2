// Stand-in for the in-app billing helper: an owned product, written for this project.
package com.draritia.android.inapp;

public class Purchase {

	private final String sku;
	private final String token;

	Purchase(String sku, String token) {
		this.sku = sku;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase(sku: " + sku + ", token: " + token + ")";
	}
}
