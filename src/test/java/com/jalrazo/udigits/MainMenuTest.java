/*
 * Checks the launcher's entries, using next to assert which screen each click started. The
 * continue entry's visibility is set in onResume, so a second menu is set up after the saved
 * digits are written.
 */
package com.jalrazo.udigits;

import static org.junit.Assert.assertEquals;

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
	public void continueShowsOnlyWhileABoardIsSaved() {
		MainMenu menu = Robolectric.setupActivity(MainMenu.class);
		assertEquals(View.GONE, menu.findViewById(R.id.menu_continue).getVisibility());

		TheGame.getPreferences().edit().putString("digits", "11;10;").commit();
		menu = Robolectric.setupActivity(MainMenu.class);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_continue).getVisibility());
	}
}
