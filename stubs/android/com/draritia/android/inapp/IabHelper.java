// Stand-in for the in-app billing helper (Google Play billing): unpaid purchases are refused, written for this project.
package com.draritia.android.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * There is no store here. Setup and inventory queries succeed; every listed SKU costs $1.99 and
 * only products bought through this stand-in while a test allows it are owned. Purchases are refused
 * (billing unavailable) unless a test called setStandInPurchaseAllowed(true). Outcomes are
 * posted to the main looper and dropped once the helper is disposed.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final String TAG = "IabHelperStandIn";
	private static final String PRICE = "$1.99";
	private static final List<String> EDITIONS = Arrays.asList("free", "pro", "elite");
	private static final Map<String, Purchase> OWNED = new LinkedHashMap<String, Purchase>();
	private static volatile boolean standInPurchaseAllowed;

	private final Context context;
	private final String publicKey;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean debugLogging;
	private volatile boolean disposed;
	private volatile Integer purchaseRequestCode;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
		this.publicKey = base64PublicKey;
	}

	/**
	 * Stand-in hook for tests only: lets purchase flows succeed without payment. Off by default;
	 * turning it off drops what was bought.
	 */
	public static void setStandInPurchaseAllowed(boolean allowed) {
		standInPurchaseAllowed = allowed;
		if (!allowed) {
			synchronized (OWNED) {
				OWNED.clear();
			}
		}
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed("startSetup");
		debug("Starting in-app billing setup for " + context.getPackageName());
		// Setup always succeeds here without binding any billing service, whereas Google's sample
		// IabHelper binds to the Play billing service and reports a failure when that service is
		// absent.
		handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkNotDisposed("queryInventoryAsync");
		final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
		handler.post(() -> {
			Inventory inventory = new Inventory();
			synchronized (OWNED) {
				for (Purchase purchase : OWNED.values()) {
					inventory.addPurchase(purchase);
					if (querySkuDetails && !skus.contains(purchase.getSku())) {
						skus.add(purchase.getSku());
					}
				}
			}
			if (querySkuDetails) {
				for (String sku : skus) {
					String title = titleFor(sku);
					inventory.addSkuDetails(new SkuDetails(sku, title, "Unlocks " + title + ".", PRICE));
				}
			}
			debug("Inventory for " + skus);
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		checkNotDisposed("launchPurchaseFlow");
		if (purchaseRequestCode != null) {
			throw new IllegalStateException("Can't start a purchase flow for " + sku + ": another one is in progress.");
		}
		purchaseRequestCode = requestCode;
		debug("Purchase flow for " + sku + " (request " + requestCode + ")");
		// No Play purchase screen is started and the activity argument is unused; the outcome is
		// posted straight to the listener, unlike the sample, where it arrives through
		// handleActivityResult.
		handler.post(() -> {
			purchaseRequestCode = null;
			if (!standInPurchaseAllowed) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Purchase refused: billing is not available"), null);
				return;
			}
			Purchase purchase = new Purchase(sku, "standin-" + UUID.randomUUID());
			synchronized (OWNED) {
				OWNED.put(sku, purchase);
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		});
	}

	/** True only for the request code of a purchase flow still running. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code is compared; unlike the sample, the Intent is never parsed and the
		// listener is never called from here.
		Integer running = purchaseRequestCode;
		return running != null && running == requestCode;
	}

	public void dispose() {
		disposed = true;
		purchaseRequestCode = null;
		handler.removeCallbacksAndMessages(null);
	}

	private void checkNotDisposed(String operation) {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used for " + operation + ".");
		}
	}

	private void debug(String message) {
		if (debugLogging) {
			Log.d(TAG, message + (publicKey == null ? " (no public key)" : ""));
		}
	}

	/** "inapp_search_free" gives "Search": the store prefix and edition suffix are dropped. */
	private static String titleFor(String sku) {
		List<String> words = new ArrayList<String>(Arrays.asList(sku.split("_")));
		words.removeIf(String::isEmpty);
		if (words.size() > 1 && words.get(0).equalsIgnoreCase("inapp")) {
			words.remove(0);
		}
		if (words.size() > 1 && EDITIONS.contains(words.get(words.size() - 1).toLowerCase(Locale.ROOT))) {
			words.remove(words.size() - 1);
		}
		StringBuilder title = new StringBuilder();
		for (String word : words) {
			if (title.length() > 0) {
				title.append(' ');
			}
			title.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
		}
		return title.length() == 0 ? sku : title.toString();
	}
}
