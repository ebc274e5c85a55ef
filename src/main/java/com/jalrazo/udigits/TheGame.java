/*
 * Serves as the application object and as a static store of game-wide state backed by one
 * SharedPreferences file named udigits. The constructor records the instance, getContext exposes
 * it, and getPreferences lazily opens the file through it, so the static accessors need the
 * application to exist first. Setters write with commit, and those for sound, vibration and full
 * game also refresh a static copy. It also maps skill levels and game types to icons, records
 * modes unlocked by a skill and type pair, lists the billing SKU and lazily builds an analytics
 * tracker.
 */
package com.jalrazo.udigits;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Holds the global game state and the stored preferences.
 *
 * Skill levels: 0 beginner, 1 advanced, 2 pro.
 * Game types: 0 classic, 1 modern, 2 random, 3 and 4 classic variants.
 *
 */

public class TheGame extends Application {

	/**
	 * Built on the first getTracker call and reused afterwards.
	 */
	private Tracker analyticsTracker;

	// Game Services
	public static enum AchievementEvent { GAME_WON, FIRST_BONUS }

	// Boolean indicating whether the full game has been bought
	public static boolean isFullGame;

	/**
	 * Set by the constructor when Android creates the application; getContext and getPreferences
	 * depend on it.
	 */
	private static TheGame instance;

	// audio
	private static boolean soundEnabled = true;

	/**
	 * Like soundEnabled, a cached copy updated by the load and set methods; true until first
	 * loaded.
	 */
	private static boolean vibrationEnabled = true;

	/**
	 * Opened on the first getPreferences call and shared by all accessors.
	 */
	private static SharedPreferences preferences;

	public TheGame() {
		instance = this;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public static Context getContext() {
		return instance;
	}

	/**
	 * Returns 0 for any level other than 0, 1 or 2.
	 */
	public static int getSkillIcon(int skillLevel) {
		switch (skillLevel) {
		case 0:
			return R.drawable.icon_field_beginner;
		case 1:
			return R.drawable.icon_field_advanced;
		case 2:
			return R.drawable.icon_field_pro;
		default:
			return 0;
		}
	}


	/**
	 * Types 3 and 4 reuse the classic icon; any other type gives 0.
	 */
	public static int getFieldIcon(int gameType) {
		switch (gameType) {
		case 0:
			return R.drawable.icon_field_classic;
		case 1:
			return R.drawable.icon_field_modern;
		case 2:
			return R.drawable.icon_field_random;
		case 3:
			return R.drawable.icon_field_classic;
		case 4:
			return R.drawable.icon_field_classic;
		default:
			return 0;
		}
	}

	/**
	 * Stores the mode unlocked by the given skill level and game type and returns that
	 * achievement's text, or null when none applies. Example: (0, 0) stores beginner modern as
	 * unlocked and returns the new-beginnings text, and (0, 2) unlocks advanced classic. (1, 2)
	 * and every pro pair unlock nothing and return text only when the stored full-game flag is
	 * set. Types 3 and 4 and unknown levels return null.
	 */
	public static String getAchievementMessage(int skillLevel, int gameType) {

		boolean isAchievementUnlocked = false;
		String message = null;

		switch (skillLevel) {
		case 0:
			switch (gameType) {
			case 0:
				TheGame.setBeginnerModernUnlocked(true);
				isAchievementUnlocked = true;
				break;
			case 1:
				isAchievementUnlocked = true;
				TheGame.setBeginnerRandomUnlocked(true);
				break;
			case 2:
				isAchievementUnlocked = true;
				TheGame.setAdvancedClassicUnlocked(true);
				break;
			default:
				break;
			}

			if (isAchievementUnlocked) {
				message = getContext().getResources().getString(R.string.achievement_new_beginnings);
			}

			break;
		case 1:
			switch (gameType) {
			case 0:
				isAchievementUnlocked = true;
				TheGame.setAdvancedModernUnlocked(true);
				break;
			case 1:
				isAchievementUnlocked = true;
				TheGame.setAdvancedRandomUnlocked(true);
				break;
			case 2:
				// only full game
				isAchievementUnlocked = TheGame.loadFullGame();
				break;

			default:
				break;
			}

			if (isAchievementUnlocked) {
				message = getContext().getResources().getString(R.string.achievement_advancing_further);
			}
			break;
		case 2:
			switch (gameType) {
			case 0:
				// only full game
				isAchievementUnlocked = TheGame.loadFullGame();
				break;
			case 1:
				// only full game
				isAchievementUnlocked = TheGame.loadFullGame();
				break;
			case 2:
				// only full game
				isAchievementUnlocked = TheGame.loadFullGame();
				break;

			default:
				break;
			}

			if (isAchievementUnlocked) {
				message = getContext().getResources().getString(R.string.achievement_reaching_perfection);
			}
			break;
		default:
			break;
		}

		return message;
	}


	// sound

	public static boolean loadSoundEnabled() {
		// Reads with default true, so sound is on until the user turns it off, and refreshes the
		// cached flag.
		soundEnabled = TheGame.getPreferences().getBoolean(
				"IsSoundEnabled", true);
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean isEnabled) {

		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("IsSoundEnabled", isEnabled);
		// commit writes synchronously before the cached field changes, so a later load returns the
		// same value.
		prefsEditor.commit();

		soundEnabled = isEnabled;
	}

	public static boolean loadVibrationEnabled() {
		vibrationEnabled = TheGame.getPreferences().getBoolean(
				"IsVibrationEnabled", true);
		return vibrationEnabled;
	}

	public static void setVibrationEnabled(boolean isEnabled) {

		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("IsVibrationEnabled", isEnabled);
		prefsEditor.commit();

		vibrationEnabled = isEnabled;
	}

	// Game Services
	public static int getGameServicesStatus() {
		// Defaults to 0, the same value Settings stores on a failed sign-in; Settings uses 1 for
		// signed in and 2 for user sign-out.
		return TheGame.getPreferences().getInt(
				"GameServicesStatus", 0);
	}

	public static void setGameServicesStatus(int status) {
		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt("GameServicesStatus", status);
		prefsEditor.commit();
	}

	public static boolean isGameWon() {
		return TheGame.getPreferences().getBoolean(
				"GameWasWon", false);
	}

	public static void setGameWon(boolean won) {

		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("GameWasWon", won);
		prefsEditor.commit();
	}

	public static int getAboutOpenedCount() {
		// Defaults to 0; Settings stops raising it at 3.
		return TheGame.getPreferences().getInt("AboutOpenedCount", 0);
	}

	public static void setAboutOpenedCount(int count) {

		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt("AboutOpenedCount", count);
		prefsEditor.commit();
	}

	public static boolean isFirstBonusUsed() {
		return TheGame.getPreferences().getBoolean(
				"FirstBonusWasUsed", false);
	}

	public static void setFirstBonusUsed(boolean used) {
		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("FirstBonusWasUsed", used);
		prefsEditor.commit();
	}

	public static boolean loadFullGame() {
		// False until setFullGame stores true; loading also updates the public static isFullGame.
		isFullGame = TheGame.getPreferences().getBoolean(
				"IsFullGame", false);
		return isFullGame;
	}

	public static void setFullGame(boolean isBought) {
		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("IsFullGame", isBought);
		prefsEditor.commit();

		isFullGame = isBought;
	}

	public static boolean isBeginnerModernUnlocked() {
		return TheGame.getPreferences().getBoolean(
				"IsBeginnerModernUnlocked", false);
	}

	public static void setBeginnerModernUnlocked(boolean unlocked) {
		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("IsBeginnerModernUnlocked", unlocked);
		prefsEditor.commit();
	}

	public static boolean isBeginnerRandomUnlocked() {
		return TheGame.getPreferences().getBoolean(
				"IsBeginnerRandomUnlocked", false);
	}

	public static void setBeginnerRandomUnlocked(boolean unlocked) {
		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("IsBeginnerRandomUnlocked", unlocked);
		prefsEditor.commit();
	}

	public static boolean isAdvancedClassicUnlocked() {
		return TheGame.getPreferences().getBoolean(
				"IsAdvancedClassicUnlocked", false);
	}

	public static void setAdvancedClassicUnlocked(boolean unlocked) {
		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("IsAdvancedClassicUnlocked", unlocked);
		prefsEditor.commit();
	}

	public static boolean isAdvancedModernUnlocked() {
		return TheGame.getPreferences().getBoolean(
				"IsAdvancedModernUnlocked", false);
	}

	public static void setAdvancedModernUnlocked(boolean unlocked) {
		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("IsAdvancedModernUnlocked", unlocked);
		prefsEditor.commit();
	}

	public static boolean isAdvancedRandomUnlocked() {
		return TheGame.getPreferences().getBoolean(
				"IsAdvancedRandomUnlocked", false);
	}

	public static void setAdvancedRandomUnlocked(boolean unlocked) {
		SharedPreferences sharedPrefs = TheGame.getPreferences();

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("IsAdvancedRandomUnlocked", unlocked);
		prefsEditor.commit();
	}

	public static boolean isProClassicUnlocked() {
		return TheGame.getPreferences().getBoolean(
				"IsProClassicUnlocked", false);
	}
	
	/**
	 * Builds a new list holding the single full-game SKU on each call; Purchases passes it to the
	 * inventory query.
	 */
	public static List getSkus() {
		List<String> list = new ArrayList<String>();
		list.add("sku_9_1_all_levels");
		
		return list;
	}

	/**
	 * Synchronized so that concurrent first calls build only one tracker.
	 */
	public synchronized Tracker getTracker() {
		if (analyticsTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

			analyticsTracker = analytics.newTracker(R.xml.global_tracker);
		}

		return analyticsTracker;
	}

	public static SharedPreferences getPreferences() {

		// Lazy opening goes through getContext, so the application instance must exist before any
		// preference accessor runs.
		if (preferences == null) {
			// obtain user's preferences

			preferences = getContext().getSharedPreferences("udigits",
					Context.MODE_PRIVATE);
		}

		return preferences;
	}


}
