package com.jalrazo.udigits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckedTextView;

import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestCase {

	private Settings openSettings() {
		MainMenu menu = Robolectric.setupActivity(MainMenu.class);
		menu.findViewById(R.id.menu_settings).performClick();
		return next(menu, Settings.class);
	}

	private void toggleSoundAndVibration(boolean checked) {
		Settings settings = openSettings();
		int[] toggles = { R.id.settings_sounds, R.id.settings_vibration };
		for (int id : toggles) {
			CheckedTextView toggle = (CheckedTextView) settings.findViewById(id);
			// Each toggle must show the opposite of the wanted state before its click. A call with
			// false therefore needs both toggles to start checked, and it leaves them cleared.
			assertEquals(!checked, toggle.isChecked());
			toggle.performClick();
		}
	}

	/** Opens a board with 1500 digits standing, on which the field warns. */
	private Field warningField() throws Exception {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < 1500; i++) {
			digits.append("10;");
		}
		Field field = continueGame(digits.toString(), 0, 0);
		stopField();
		startSurface(field);
		return field;
	}

	private boolean vibrating(Field field) {
		return shadowOf((Vibrator) field.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	private boolean signOutShown(Settings settings) {
		boolean signOut = settings.findViewById(R.id.settings_game_services_logout).getVisibility() == View.VISIBLE;
		// This also checks that the two buttons never show together: sign-out is visible exactly
		// when sign-in is gone.
		assertEquals(signOut, settings.findViewById(R.id.settings_game_services_login).getVisibility() == View.GONE);
		return signOut;
	}

	@Test
	public void soundAndVibrationTogglesPersistAndTheFieldFollowsThem() throws Exception {
		toggleSoundAndVibration(false);
		Field field = warningField();
		// With sound off, the field must not route the volume keys to the music stream. With sound
		// on, it must.
		assertTrue(AudioManager.STREAM_MUSIC != field.getVolumeControlStream());
		assertFalse(vibrating(field));

		toggleSoundAndVibration(true);
		field = warningField();
		assertEquals(AudioManager.STREAM_MUSIC, field.getVolumeControlStream());
		assertTrue(vibrating(field));
	}

	@Test
	public void signingInShowsSignOutAndSigningOutShowsSignIn() {
		Settings settings = openSettings();
		assertFalse(signOutShown(settings));

		settings.findViewById(R.id.settings_game_services_login).performClick();
		// A sign-in click sets the status to 1, and a sign-out click sets it to 2.
		assertEquals(1, TheGame.getGameServicesStatus());
		assertTrue(signOutShown(settings));

		settings.findViewById(R.id.settings_game_services_logout).performClick();
		assertEquals(2, TheGame.getGameServicesStatus());
		assertFalse(signOutShown(settings));
	}

	@Test
	public void settingsSignInAgainOnStartOnlyWhenSignedInBefore() {
		// With status 2, the screen opens showing sign-in, and a sign-out click leaves it that
		// way. With status 1, it opens showing sign-out.
		TheGame.setGameServicesStatus(2);
		Settings settings = openSettings();
		settings.findViewById(R.id.settings_game_services_logout).performClick();
		assertFalse(signOutShown(settings));

		TheGame.setGameServicesStatus(1);
		settings = openSettings();
		assertTrue(signOutShown(settings));
		// signing out works only for a player signed in
		settings.findViewById(R.id.settings_game_services_logout).performClick();
		assertEquals(2, TheGame.getGameServicesStatus());
	}

	@Test
	public void theFourthAboutWhileSignedInUnlocksCuriousAbout() {
		Settings settings = openSettings();
		String curiousAbout = settings.getString(R.string.achievement_curious_about);
		View about = settings.findViewById(R.id.menu_about);
		for (int i = 0; i < 4; i++) {
			about.performClick();
			next(settings, About.class);
		}
		// Opens made before sign-in are not counted. The count stays at 0, so after sign-in three
		// opens do not unlock the achievement and the fourth does.
		assertEquals(0, TheGame.getAboutOpenedCount());

		settings.findViewById(R.id.settings_game_services_login).performClick();
		for (int i = 0; i < 3; i++) {
			about.performClick();
		}
		assertFalse(Games.Achievements.isUnlocked(curiousAbout));
		about.performClick();
		assertTrue(Games.Achievements.isUnlocked(curiousAbout));
	}

	@Test
	public void winningBeginnerClassicWhileSignedInUnlocksNewBeginnings() throws Exception {
		TheGame.setGameServicesStatus(1);
		Field field = continueGame("50;50;", 10, 0);
		pair(startSurface(field), 0, 1);

		await(dialogSays(R.string.msg_win_newscore));
		assertTrue(Games.Achievements.isUnlocked(field.getString(R.string.achievement_new_beginnings)));
	}

	@Test
	public void theFirstBonusUsedUnlocksItsAchievementOnce() throws Exception {
		TheGame.setGameServicesStatus(1);
		Field field = continueGame("10;20;30;40;50;60;", 0, 2);
		FieldView view = startSurface(field);
		String firstBonus = field.getString(R.string.achievement_first_bonus);
		View bonusBox = field.findViewById(R.id.field_bonus_box);

		bonusBox.performClick();
		pair(view, 0, 1);
		await(scoreIs(field, "22"));
		assertTrue(Games.Achievements.isUnlocked(firstBonus));
		assertTrue(TheGame.isFirstBonusUsed());

		Games.Achievements.reset();
		bonusBox.performClick();
		pair(view, 2, 3);
		await(scoreIs(field, "44"));
		assertFalse(Games.Achievements.isUnlocked(firstBonus));
	}
}
