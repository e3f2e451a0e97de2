/*
 * Single-method request to try buying the product with the given identifier.
 */
package com.draritia.android.interfaces;

public interface IPurchaseRequest {
	public void tryPurchase(String productId);

}
