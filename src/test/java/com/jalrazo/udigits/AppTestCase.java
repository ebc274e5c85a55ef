package com.jalrazo.udigits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.vending.billing.BillingService;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		java.lang.reflect.Field preferences = TheGame.class.getDeclaredField("preferences");
		preferences.setAccessible(true);
		preferences.set(null, null);
		TheGame.isFullGame = false;
		Field.isNewGame = false;
		Field.skillLevel = 0;
		Field.gameType = 0;
		Games.g.reset();
		BillingService.reset();
	}

	@After
	public void stopField() {
		if (startedField != null) {
			startedField.surfaceDestroyed(startedField.getHolder());
		}
	}

	/** Checks that the screen started the given one, and builds it from that Intent. */
	protected <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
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
		idle();
		return view;
	}

	/** Taps the cell at a column and a row: the field art puts cells 32 pixels apart from 16. */
	protected void tap(FieldView view, int column, int row) {
		float x = 32 + column * 32;
		float y = 32 + row * 32;
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Runs what the field's thread handed to the UI thread until the condition holds. */
	protected void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.call());
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected GameBoard board(FieldView view) throws Exception {
		java.lang.reflect.Field gameState = view.getThread().getClass().getDeclaredField("gameState");
		gameState.setAccessible(true);
		return (GameBoard) gameState.get(view.getThread());
	}
}
