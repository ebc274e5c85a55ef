package com.jalrazo.udigits.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import java.util.List;

/**
 * Talks to the app store's billing service: sets it up, asks what is owned and at what price, and
 * runs the buy screen whose result the activity hands back through handleActivityResult.
 */
public class BillingHelper {

	public interface SetupListener {
		public void onIabSetupFinished(ErrorDetail result);
	}

	public interface InventoryListener {
		public void onQueryInventoryFinished(ErrorDetail result, Inventory inventory);
	}

	public interface PurchaseListener {
		public void onIabPurchaseFinished(ErrorDetail result, Purchase purchase);
	}

	/**
	 * Bound to the main looper, so inventory answers reach listeners on the UI thread and only
	 * after the call has returned.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private int purchaseRequestCode;
	private PurchaseListener purchaseListener;

	/**
	 * The store's purchases carry no signature to check, so the public key is not used.
	 */
	public BillingHelper(Context context, String publicKey) {
	}

	/**
	 * Answers at once, on the caller's thread, before this method returns.
	 */
	public void startSetup(SetupListener listener) {
		listener.onIabSetupFinished(new ErrorDetail(0, "Setup successful."));
	}

	/**
	 * Answers later on the UI thread with what the store owns and, when asked, the details of the
	 * given SKUs.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
			final InventoryListener listener) {
		handler.post(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				// A null list throws; an empty one gives an empty inventory.
				for (String sku : skus) {
					if (querySkuDetails) {
						inventory.addSkuDetails(sku, new SkuDetails(BillingService.getPrice(sku)));
					}
					if (BillingService.isOwned(sku)) {
						inventory.addPurchase(new Purchase(sku));
					}
				}
				listener.onQueryInventoryFinished(new ErrorDetail(0, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseListener listener, String payload) {
		// Only one purchase is tracked; a second launch replaces the request code and listener of
		// the first.
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		activity.startActivityForResult(BillingService.getBuyIntent(sku), requestCode);
	}

	/**
	 * @return false when the result is not the buy screen's, true when it was handled
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		// Also false for a result after dispose, or after this purchase was already answered.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}

		PurchaseListener listener = purchaseListener;
		// Cleared before calling back, so a repeated result is ignored and the listener may start
		// another purchase.
		purchaseListener = null;

		String sku = intent == null ? null : intent.getStringExtra(BillingService.EXTRA_SKU);
		// RESULT_OK without the SKU extra counts as a failure.
		if (resultCode == Activity.RESULT_OK && sku != null) {
			listener.onIabPurchaseFinished(new ErrorDetail(0, "Success"), new Purchase(sku));
		} else {
			listener.onIabPurchaseFinished(new ErrorDetail(1, "Purchase not completed, result " + resultCode), null);
		}
		return true;
	}

	public void dispose() {
		purchaseListener = null;
	}
}
