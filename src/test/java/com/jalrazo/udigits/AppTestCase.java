package com.jalrazo.udigits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * Puts back the state that the app keeps in static fields, which Robolectric keeps from one test
 * to the next, and drives screens and the field as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	private FieldView startedField;

	@Before
	public void resetStaticState() throws Exception {
		// Clears the cached preferences so nothing from the last test's context carries over.
		java.lang.reflect.Field preferences = TheGame.class.getDeclaredField("preferences");
		preferences.setAccessible(true);
		preferences.set(null, null);
		TheGame.isFullGame = false;
		Field.isNewGame = false;
		Field.skillLevel = 0;
		Field.gameType = 0;
		// The fake store and game services keep static state too.
		Games.Achievements.reset();
		BillingService.reset();
	}

	/**
	 * Takes the surface away, as leaving the field does, once its thread waits for input, and
	 * checks that its thread ends.
	 */
	@After
	public void stopField() throws InterruptedException {
		if (startedField != null) {
			Thread.sleep(50);
			final FieldView view = startedField;
			// Cleared first, so a test that calls stopField itself is not stopped a second time
			// after it.
			startedField = null;
			// Runs on a daemon thread, so a surfaceDestroyed that never returns fails the assert
			// after 2 seconds instead of hanging the run.
			Thread leaving = new Thread() {
				public void run() {
					view.surfaceDestroyed(view.getHolder());
				}
			};
			leaving.setDaemon(true);
			leaving.start();
			leaving.join(2000);
			assertFalse(leaving.isAlive());
		}
	}

	/** Checks that the screen started the given one, and builds it from that Intent. */
	protected <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building from the started Intent gives the new screen the extras the app sent.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Saves a board as a game in progress does, and continues it from the launcher. */
	protected Field continueGame(String digits, int score, int bonusCount) {
		// commit, not apply, so the board is written before the launcher reads it.
		TheGame.getPreferences().edit().putString("digits", digits).putInt("CurrentScore", score)
				.putInt("BonusCount", bonusCount).commit();
		// A fresh launcher, whose resume shows Continue for the board just saved.
		MainMenu menu = Robolectric.setupActivity(MainMenu.class);
		menu.findViewById(R.id.menu_continue).performClick();
		return next(menu, Field.class);
	}

	/** Gives the field a surface, as the window does, and lets the input block pass. */
	protected FieldView startSurface(Field field) throws InterruptedException {
		FieldView view = (FieldView) field.findViewById(R.id.field_view);
		SurfaceHolder holder = view.getHolder();
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, 0, 320, 400);
		startedField = view;
		// the field takes no input for 100 ms after it starts
		Thread.sleep(150);
		// Runs what the field posted to the UI thread while starting.
		idle();
		return view;
	}

	/** Taps the left part of each cell in turn: the field art puts cells 32 pixels apart from 16. */
	protected void pair(FieldView view, int... cells) {
		for (int cell : cells) {
			// Rows hold 9 cells. Cell 10 is row 1, column 1: x = 20 + 32 = 52 and y = 32 + 32 =
			// 64.
			float x = 20 + cell % 9 * 32;
			float y = 32 + cell / 9 * 32;
			view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	/** Runs what the field's thread handed to the UI thread until the condition holds. */
	protected void await(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of 10 ms, about 5 seconds, before the final assert fails.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.call());
	}

	protected Callable<Boolean> scoreIs(final Field field, final String score) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return score.equals(((TextView) field.findViewById(R.id.field_score)).getText().toString());
			}
		};
	}

	protected Callable<Boolean> dialogSays(final int message) {
		return new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Only the latest dialog counts; an older one with the message does not.
				return dialog != null && Field.getInstance().getString(message)
						.equals(shadowOf(dialog).getMessage().toString());
			}
		};
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected GameBoard board(FieldView view) throws Exception {
		// Reads the field thread's private board by reflection, so renaming gameState breaks every
		// test that uses this.
		java.lang.reflect.Field gameState = view.getThread().getClass().getDeclaredField("gameState");
		gameState.setAccessible(true);
		return (GameBoard) gameState.get(view.getThread());
	}
}
