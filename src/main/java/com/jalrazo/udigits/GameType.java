package com.jalrazo.udigits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Screen on which user selects the game type of the chosen skill level
 */

public class GameType extends Activity {

	// 0: beginner, 1: advanced, 2: pro
	private int skillLevel;

	// A type is open with the full game, or once the game before it was won
	private boolean isUnlocked(int gameType) {
		// Rows are skill levels and columns are game types. Beginner classic is always open, and
		// pro modern and pro random open only with the full game.
		boolean[][] unlocked = {
				{ true, TheGame.isBeginnerModernUnlocked(), TheGame.isBeginnerRandomUnlocked() },
				{ TheGame.isAdvancedClassicUnlocked(), TheGame.isAdvancedModernUnlocked(),
						TheGame.isAdvancedRandomUnlocked() },
				{ TheGame.isProClassicUnlocked(), false, false } };

		// The full game skips the table, so an index outside 0 to 2 throws only when the full game
		// is not owned.
		return TheGame.isFullGame || unlocked[skillLevel][gameType];
	}

	private void selectGameType(int gameType) {
		if (isUnlocked(gameType)) {
			// Set before starting the field, which reads these statics in its onCreate.
			Field.isNewGame = true;
			Field.skillLevel = skillLevel;
			Field.gameType = gameType;
			startActivity(new Intent(GameType.this, Field.class));
		} else {
			startActivity(new Intent(GameType.this, Purchases.class));
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gametype);

		// A missing extra means beginner.
		skillLevel = getIntent().getIntExtra("SkillLevel", 0);

		// 0: classic, 1: modern, 2: random
		int[] areas = { R.id.area_gametype_classic, R.id.area_gametype_modern, R.id.area_gametype_random };
		for (int i = 0; i < areas.length; i++) {
			// A final copy for each pass lets each listener keep its own game type.
			final int gameType = i;
			findViewById(areas[i]).setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					selectGameType(gameType);
				}
			});
		}
	}
}
