/*
 * Plain holder of one product's icon resource, SKU, name, description and price; only the owned
 * flag can change after construction.
 */
package com.draritia.android.entity;

/**
 * One in-app product: icon, SKU, store texts and whether it is owned.
 */
public class InAppEntity {
	private int resId;
	private String code;
	private String name;
	private String description;
	/**
	 * Kept as text, not as a number.
	 */
	private String price;
	/**
	 * False until setPurchased marks the product as owned; the constructor never sets it.
	 */
	private boolean purchased;

	public InAppEntity(int resId, String code, String name, String description, String price) {
		this.resId = resId;
		this.code = code;
		this.name = name;
		this.description = description;
		this.price = price;
	}

	public int getResId() {
		return resId;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
}
