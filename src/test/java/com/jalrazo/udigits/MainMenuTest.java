package com.jalrazo.udigits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainMenuTest extends AppTestCase {

	@Test
	public void entriesOpenTheirScreens() {
		MainMenu menu = Robolectric.setupActivity(MainMenu.class);

		menu.findViewById(R.id.menu_play).performClick();
		next(menu, SkillLevel.class);
		menu.findViewById(R.id.menu_highscores).performClick();
		next(menu, HighScores.class);
		menu.findViewById(R.id.menu_settings).performClick();
		next(menu, Settings.class);
	}

	@Test
	public void continueShowsOnlyWhileABoardIsSaved() throws Exception {
		MainMenu menu = Robolectric.setupActivity(MainMenu.class);
		assertEquals(View.GONE, menu.findViewById(R.id.menu_continue).getVisibility());

		TheGame.getPreferences().edit().putString("digits", "11;10;").commit();
		menu = Robolectric.setupActivity(MainMenu.class);
		View continueEntry = menu.findViewById(R.id.menu_continue);
		assertEquals(View.VISIBLE, continueEntry.getVisibility());

		continueEntry.performClick();
		Field field = next(menu, Field.class);
		GameBoard restored = board(startSurface(field));
		assertEquals(2, restored.getCellCount());
		assertTrue(restored.cells[0].cleared);
	}
}
