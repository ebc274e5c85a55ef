/*
 * Drives the Purchases screen through BillingService, which the base class resets before each
 * test. Most tests open the screen from the locked advanced level, tap the full game button and
 * hand the buy screen's result back with receiveResult. They then check isFullGame, the button
 * text and the toast.
 */
package com.jalrazo.udigits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PurchasesTest extends AppTestCase {

	/**
	 * The full game's SKU; the button shows its store price until it is owned.
	 */
	private static final String FULL_GAME = "sku_9_1_all_levels";

	/** Opens Purchases as a player does, from the locked advanced skill level. */
	private Purchases openPurchases() {
		// Advanced is locked because the base class clears isFullGame before each test, so its
		// area starts Purchases.
		SkillLevel skillLevel = Robolectric.setupActivity(SkillLevel.class);
		skillLevel.findViewById(R.id.area_skilllevel_advanced).performClick();
		return next(skillLevel, Purchases.class);
	}

	private Button button(Purchases purchases) {
		return (Button) purchases.findViewById(R.id.purchase_fullgame);
	}

	private ShadowActivity.IntentForResult tapToBuy(Purchases purchases) {
		button(purchases).performClick();
		ShadowActivity.IntentForResult buyScreen = shadowOf(purchases).getNextStartedActivityForResult();
		// The buy screen must be started for a result with request code 91. BillingHelper handles
		// a result only when its request code matches the one the purchase flow stored.
		assertEquals(91, buyScreen.requestCode);
		assertEquals(BillingService.ACTION_BUY, buyScreen.intent.getAction());
		return buyScreen;
	}

	@Test
	public void theLockedLevelOpensPurchasesWithTheStorePrice() {
		Purchases purchases = openPurchases();

		assertEquals(BillingService.getPrice(FULL_GAME), button(purchases).getText().toString());
		tapToBuy(purchases);
	}

	@Test
	public void aCancelledPurchaseSetsBillingUpAgain() {
		Purchases purchases = openPurchases();
		ShadowActivity.IntentForResult buyScreen = tapToBuy(purchases);
		// Blanking the button shows whether cancelling sets billing up again and writes the store
		// price back.
		button(purchases).setText("");

		shadowOf(purchases).receiveResult(buyScreen.intent, Activity.RESULT_CANCELED, null);
		idle();

		assertEquals(BillingService.getPrice(FULL_GAME), button(purchases).getText().toString());
		assertFalse(TheGame.isFullGame);
		tapToBuy(purchases);
	}

	@Test
	public void aCompletedPurchaseOpensTheFullGame() {
		Purchases purchases = openPurchases();
		ShadowActivity.IntentForResult buyScreen = tapToBuy(purchases);

		// completePurchase gives the result Intent that carries the bought SKU.
		shadowOf(purchases).receiveResult(buyScreen.intent, Activity.RESULT_OK,
				BillingService.completePurchase(FULL_GAME));

		assertTrue(TheGame.isFullGame);
		assertEquals("OWNED", button(purchases).getText().toString());
		assertEquals(purchases.getString(R.string.msg_purchases_success), ShadowToast.getTextOfLatestToast());

		// the bought game stays open when the skill levels are opened again from the menu
		MainMenu menu = Robolectric.setupActivity(MainMenu.class);
		menu.findViewById(R.id.menu_play).performClick();
		SkillLevel skillLevel = next(menu, SkillLevel.class);
		skillLevel.findViewById(R.id.area_skilllevel_advanced).performClick();
		assertEquals(1, next(skillLevel, GameType.class).getIntent().getIntExtra("SkillLevel", 0));
	}

	@Test
	public void aResultWithoutTheBoughtSkuIsNoPurchase() {
		Purchases purchases = openPurchases();
		ShadowActivity.IntentForResult buyScreen = tapToBuy(purchases);

		// A null result Intent carries no SKU, so BillingHelper reports a failed purchase even
		// with RESULT_OK.
		shadowOf(purchases).receiveResult(buyScreen.intent, Activity.RESULT_OK, null);

		assertFalse(TheGame.isFullGame);
		assertEquals(BillingService.getPrice(FULL_GAME), button(purchases).getText().toString());
	}

	@Test
	public void anOwnedSkuShowsOwnedAtOnce() {
		// Marking the SKU owned before the screen opens makes the first inventory query report it
		// as owned.
		BillingService.markOwned(FULL_GAME);

		assertEquals("OWNED", button(openPurchases()).getText().toString());
	}
}
