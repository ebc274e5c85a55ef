/*
 * Keeps best scores per skill level and game type in an SQLite table named scores, each with the
 * date and time it was saved. saveScore keeps at most one row per pair by deleting the old row
 * before inserting. isNewBest decides whether a score beats the stored one, and a lower score
 * counts as better.
 */
package com.jalrazo.udigits;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * This class is used for storing the scores of played games.
 * 
 */

public class ScoresDatabase extends SQLiteOpenHelper {

	public ScoresDatabase(Context context) {
		super(context, "udigits", null, 1);
	}

	/**
	 * Returns an open cursor sorted by skill level, then game type, both descending; the caller
	 * must close it.
	 */
	public Cursor queryScores() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM scores ORDER BY SKILL_LEVEL DESC, GAME_TYPE DESC;", null);

		return cursor;
	}

	public void deleteScore(int skillLevel, int gameType) {

		String[] whereArgs = { Integer.toString(skillLevel), Integer.toString(gameType) };

		SQLiteDatabase db = getWritableDatabase();

		db.delete("scores", "SKILL_LEVEL=? AND GAME_TYPE=?", whereArgs);
	}

	/**
	 * Replaces the stored row whatever its score, so comparing against isNewBest is up to the
	 * caller.
	 */
	public void saveScore(final int score, final int skillLevel, final int gameType) {

		deleteScore(skillLevel, gameType);

		Date now = new Date();
		String datePart = new SimpleDateFormat("yyyy.MM.dd").format(now);
		String timePart = new SimpleDateFormat("HH:mm").format(now);

		ContentValues values = new ContentValues();
		values.put("SCORE", score);
		values.put("SKILL_LEVEL", skillLevel);
		values.put("GAME_TYPE", gameType);
		values.put("DATE_PART", datePart);
		values.put("TIME_PART", timePart);

		SQLiteDatabase db = getWritableDatabase();

		db.insert("scores", null, values);
	}

	public void clearScores() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM scores;");
	}

	/**
	 * A score is a new best when no stored row for the pair has a score lower than or equal to it.
	 * Example: with 120 stored, a new 100 gives count 0 and true, while a new 120 or 150 gives
	 * count 1 and false. With no row for the pair, the result is true.
	 */
	public boolean isNewBest(int score, int skillLevel, int gameType) {

		// get all scores with lesser or equal score and with correct skill/game level
		String[] columns = { "SCORE", "SKILL_LEVEL", "GAME_TYPE" };

		String[] whereArgs = { Integer.toString(score),
				Integer.toString(skillLevel), Integer.toString(gameType) };

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query("scores", columns, 
				"SCORE<=? AND SKILL_LEVEL=? AND GAME_TYPE=?", 
				whereArgs, null, null, null);
		int count = cursor.getCount();
		cursor.close();

		return count == 0;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS scores" +
				" (SCORE INTEGER, SKILL_LEVEL INTEGER, GAME_TYPE INTEGER, " +
				"DATE_PART STRING, TIME_PART STRING);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


}
