package com.jalrazo.udigits;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.jalrazo.udigits.error.GameServicesHelper;

/**
 * Screen on which the game is played
 */

public class Field extends Activity {

	// true starts a new board of the skill level and game type below; false restores the saved one
	public static boolean isNewGame;
	/**
	 * Read by onCreate and onGameEvent. GameType sets these before a new game, and onCreate reads
	 * them from the preferences when a game is continued.
	 */
	public static int skillLevel;
	public static int gameType;

	/**
	 * Each construction sets this, so it points at the Field built last. Nothing clears it when
	 * that activity ends.
	 */
	private static Field instance;

	//  Game Services
	private GameServicesHelper gameHelper;

	public Field() {
		instance = this;
	}

	public static Field getInstance() {
		return instance;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isNewGame) {
			// a continued game keeps the skill level and game type of the saved board
			skillLevel = TheGame.getPreferences().getInt("SkillLevel", 0);
			gameType = TheGame.getPreferences().getInt("GameType", 0);
		}

		setContentView(R.layout.field);

		// The views are handed over only after setContentView, because findViewById finds nothing
		// before the layout is set.
		FieldView fieldView = (FieldView) findViewById(R.id.field_view);
		fieldView.setAddDigitsImageView((ImageButton) findViewById(R.id.field_add_digits));
		fieldView.setBonusBoxImageView((ImageButton) findViewById(R.id.field_bonus_box));
		fieldView.setSkillLevelImageView((ImageView) findViewById(R.id.field_skill_level));
		fieldView.setGameTypeImageView((ImageView) findViewById(R.id.field_game_type));
		fieldView.setScoreTextView((TextView) findViewById(R.id.field_score));

		// 1 picks the games client.
		gameHelper = new GameServicesHelper(this, 1);
		// status 1 means connected
		gameHelper.setSignInRequested(1 == TheGame.getGameServicesStatus());
	}

	/**
	 * Called by the field view when a game is won or a bonus was used
	 */
	public void onGameEvent(TheGame.AchievementEvent event) {
		switch (event) {
		case GAME_WON:
			// unlocks the next game mode
			String achievement = TheGame.getAchievementMessage(skillLevel, gameType);
			// Marked won whether or not the achievement can be unlocked.
			TheGame.setGameWon(true);

			if (achievement != null && gameHelper.isSignedIn()) {
				Games.Achievements.unlock(gameHelper.getApiClient(), achievement);
			}
			break;
		case FIRST_BONUS:
			if (!TheGame.isFirstBonusUsed() && gameHelper.isSignedIn()) {
				Games.Achievements.unlock(gameHelper.getApiClient(), getString(R.string.achievement_first_bonus));
				// Set only after an unlock, so a bonus used while signed out tries the achievement
				// again next time.
				TheGame.setFirstBonusUsed(true);
			}
			break;
		}
	}

	/**
	 * Sign-in follows the activity's visible life: it connects on start if requested and
	 * disconnects on stop.
	 */
	protected void onStart() {
		super.onStart();
		gameHelper.onStart(this);
	}

	protected void onStop() {
		super.onStop();
		gameHelper.onStop();
	}
}
