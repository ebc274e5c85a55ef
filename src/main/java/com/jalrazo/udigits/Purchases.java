/*
 * Shows the purchase screen for the single full-game SKU and drives a billing helper through its
 * lifecycle. onCreate sets up billing, and once setup reports, the inventory is queried. The
 * button is then either marked owned or labelled with the price and bound to a purchase flow. A
 * finished purchase stores the full-game flag through TheGame and marks the button owned.
 * Purchase-flow results come back through onActivityResult, and onDestroy disposes the helper.
 */
package com.jalrazo.udigits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jalrazo.udigits.error.BillingHelper;
import com.jalrazo.udigits.error.ErrorDetail;
import com.jalrazo.udigits.error.Inventory;
import com.jalrazo.udigits.error.Purchase;

/**
 * Screen on which user can buy additional game modes
 */

public class Purchases extends Activity {

	private Button purchaseButton;
	/**
	 * Assigned by setupBilling and set to null by disposeBilling; onActivityResult ignores every
	 * result while it is null.
	 */
	private BillingHelper billingHelper;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.purchases);
		
		purchaseButton = (Button) findViewById(R.id.purchase_fullgame);

		setupBilling();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		disposeBilling();
	}
	
	private void setupBilling() {

		String billingPublicKey = "YOUR_BILLING_PUBLIC_KEY";
		
		billingHelper = new BillingHelper(this, billingPublicKey);
		// Setup is asynchronous, so the inventory query is issued from inside its callback and
		// runs only after setup has reported.
		billingHelper.startSetup(new BillingHelper.SetupListener() {
			
			public void onIabSetupFinished(ErrorDetail result) {
				if (!result.isSuccess()) {
					Log.d("Purchases", "Problem setting up In-app Billing: " + result);
				}

				billingHelper.queryInventoryAsync(true, TheGame.getSkus(), new BillingHelper.InventoryListener() {
					
					public void onQueryInventoryFinished(ErrorDetail result, Inventory inventory) {
						if (result.isFailure()) {
							Log.d("Purchases", "Problem querying inventory: " + result);
						} else {
							
							// If the SKU is already purchased, the button becomes the inert OWNED
							// state; otherwise the button shows the price from the SKU details and
							// a click starts the purchase.
							if (inventory.hasPurchase("sku_9_1_all_levels")) {
								markOwned(purchaseButton);
							} else {
								String price = inventory.getSkuDetails("sku_9_1_all_levels").getPrice();
								
								purchaseButton.setText(price);
								
								bindPurchaseButton(purchaseButton);
							}
							
						}
					}
				});				
			}
			
		});
	}

	private void bindPurchaseButton(final Button button) {
		button.setOnClickListener(new android.view.View.OnClickListener() {
			
			public void onClick(View v) {
				
				BillingHelper.PurchaseListener listener = new BillingHelper.PurchaseListener() {
					
					public void onIabPurchaseFinished(ErrorDetail result, Purchase purchase) {
						if (result.isFailure()) {
							Log.d("Purchases", "Error purchasing: " + result);
							return;
						}
						
						// Only a completed purchase of this SKU sets the full-game flag, which
						// SkillLevel reads to open the advanced and pro levels.
						if (purchase.getSku().equals("sku_9_1_all_levels")) {
							TheGame.setFullGame(true);
							
							markOwned(button);
							
							String message = getString(R.string.msg_purchases_success);
							Toast.makeText(Purchases.this, message, Toast.LENGTH_LONG).show();
						}
					}
				};
				
				// 91 is the request code of the purchase flow
				billingHelper.launchPurchaseFlow(Purchases.this, 
						"sku_9_1_all_levels", 91, listener, "");
			}
		});
	}

	private void disposeBilling() {
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		
		// Nulling the field lets onActivityResult tell that billing is gone; setupBilling assigns
		// a fresh helper.
		billingHelper = null;
	}
	
	/**
	 * Replaces the purchase listener with a no-op, so taps on an owned item start no further
	 * purchase flow.
	 */
	private void markOwned(Button button) {
		button.setText("OWNED");
		button.setOnClickListener(new android.view.View.OnClickListener() {
			
			public void onClick(View v) {
				// do nothing
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Pass it to the helper:
		if (billingHelper == null) {
			return;
		}
				
		// The helper consumes results of its own purchase flow; any other result goes to the
		// default handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
		
		// A result code of 0 is Activity.RESULT_CANCELED; this check runs whether or not the
		// helper handled the result.
		if (requestCode == 91 && resultCode == 0) {
			// Purchase flow was cancelled: set up billing again
			
			disposeBilling();
			setupBilling();
		}
		
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

}
