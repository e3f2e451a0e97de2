/*
 * Wraps one IabHelper per instance. queryInventoty runs setup, then an asynchronous query of the
 * two subscription SKUs, sets subscriptionSet when either is owned and reports success through
 * queryStatus. tryPurchase starts the purchase flow, whose result arrives in the activity's
 * onActivityResult and must be passed to handleInAppActivityResult to reach the purchase listener.
 * dispose releases the helper; every callback checks for null first, so answers arriving after
 * dispose are dropped.
 */
package com.draritia.android.utils;

import android.app.Activity;
import android.content.Intent;

import com.draritia.android.inapp.IabHelper;
import com.draritia.android.inapp.IabResult;
import com.draritia.android.inapp.Inventory;
import com.draritia.android.inapp.Purchase;
import com.draritia.android.interfaces.IInAppQueryCompleted;

import java.util.Arrays;
import java.util.List;

/**
 * Elite subscriptions through in-app billing: queries what the user owns and buys a subscription;
 * a completed purchase is handed to the listener to register the Elite account.
 */
public class SubscriptionHelper {

	/**
	 * Request code of the purchase flow; the activity's onActivityResult receives it along with
	 * the purchase result.
	 */
	public static final int REQ_SUBSCRIPTION = 9029;
	private static final List<String> SUBSCRIPTIONS = Arrays.asList("inapp_subscription1_elite", "inapp_subscription6_elite");

	private Activity activity;
	private IInAppQueryCompleted listener;
	private IabHelper helper;
	/**
	 * Only ever set to true here, so once an owned subscription is seen it stays set for this
	 * instance.
	 */
	private boolean subscriptionSet;

	public SubscriptionHelper(Activity activity, IInAppQueryCompleted listener) {
		this.activity = activity;
		this.listener = listener;
		helper = new IabHelper(activity, null);
	}

	public void queryInventoty() {
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (helper == null) {
					return;
				}
				if (result.isFailure()) {
					Logger.debug("IAP", "Billing setup failed: " + result);
					listener.queryStatus(false);
					return;
				}
				helper.queryInventoryAsync(true, SUBSCRIPTIONS, new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if (helper == null) {
							return;
						}
						if (result.isSuccess()) {
							for (String sku : SUBSCRIPTIONS) {
								// The OR keeps the flag true if any SKU, not only the last, is
								// owned.
								subscriptionSet |= inventory.hasPurchase(sku);
							}
						}
						listener.queryStatus(result.isSuccess());
					}
				});
			}
		});
	}

	public void tryPurchase(String sku) {
		helper.launchPurchaseFlow(activity, sku, REQ_SUBSCRIPTION, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (helper == null) {
					return;
				}
				if (result.isFailure()) {
					Logger.debug("IAP", "Purchase failed: " + result);
					listener.returnStatus(false, "Subscription not completed: " + result.getMessage());
					return;
				}
				// Set before the listener runs, so isSubscriptionSet is already true inside
				// registerEliteAccount.
				subscriptionSet = true;
				listener.returnStatus(false, "Thank you for your subscription!");
				listener.registerEliteAccount(purchase.getToken(), purchase.getSku());
			}
		});
	}

	public boolean isSubscriptionSet() {
		return subscriptionSet;
	}

	public void handleInAppActivityResult(int requestCode, int resultCode, Intent data) {
		if (helper != null) {
			helper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void dispose() {
		if (helper != null) {
			helper.dispose();
			// Nulling makes dispose safe to repeat and tells pending callbacks the helper is gone.
			helper = null;
		}
	}
}
