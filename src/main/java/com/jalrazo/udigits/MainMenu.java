package com.jalrazo.udigits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: play a new game, continue the saved one, see the high scores or change settings
 */

public class MainMenu extends Activity {

	/**
	 * Each entry sends no extras, so the opened screens start from their defaults.
	 */
	private void bindEntry(int id, final Class<?> screen) {
		findViewById(id).setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(MainMenu.this, screen));
			}
		});
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainmenu);

		bindEntry(R.id.menu_play, SkillLevel.class);
		// Field.isNewGame stays as it is, so the field restores the saved board
		bindEntry(R.id.menu_continue, Field.class);
		bindEntry(R.id.menu_highscores, HighScores.class);
		bindEntry(R.id.menu_settings, Settings.class);
	}

	/**
	 * Checked on every resume, so Continue appears once a board is saved and hides again when it
	 * is gone.
	 */
	protected void onResume() {
		super.onResume();

		findViewById(R.id.menu_continue).setVisibility(
				GameBoard.hasSavedGame() ? View.VISIBLE : View.GONE);
	}
}
