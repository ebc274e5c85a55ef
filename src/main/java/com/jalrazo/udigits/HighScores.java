/*
 * Shows the best stored scores in a list. onCreate reads every row of the scores query once and
 * copies it into a map keyed by column name. A SimpleAdapter then binds the five keys in from to
 * the views in to, pair by pair, in the row layout.
 */
package com.jalrazo.udigits;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen listing the best score of each skill level and game type
 */

public class HighScores extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.highscores);

		// The scores table has no _id column, so its rows are copied for a SimpleAdapter
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ScoresDatabase database = new ScoresDatabase(this);
		Cursor cursor = database.queryScores();
		while (cursor.moveToNext()) {
			Map<String, Object> row = new HashMap<String, Object>();
			// Skill level and game type are stored as numbers; each map holds the icon TheGame
			// gives for the number instead. getColumnIndexOrThrow throws if a column is missing.
			row.put("SKILL_LEVEL", TheGame.getSkillIcon(cursor.getInt(cursor.getColumnIndexOrThrow("SKILL_LEVEL"))));
			row.put("GAME_TYPE", TheGame.getFieldIcon(cursor.getInt(cursor.getColumnIndexOrThrow("GAME_TYPE"))));
			row.put("SCORE", cursor.getString(cursor.getColumnIndexOrThrow("SCORE")));
			row.put("DATE_PART", cursor.getString(cursor.getColumnIndexOrThrow("DATE_PART")));
			row.put("TIME_PART", cursor.getString(cursor.getColumnIndexOrThrow("TIME_PART")));
			rows.add(row);
		}
		// Both can be closed before the adapter is built, because the list reads only the copied
		// maps and never the cursor.
		cursor.close();
		database.close();

		String[] from = { "SKILL_LEVEL", "GAME_TYPE", "SCORE", "DATE_PART", "TIME_PART" };
		int[] to = { R.id.highscore_skill_level, R.id.highscore_game_type, R.id.highscore_score,
				R.id.highscore_date, R.id.highscore_time };
		ListView list = (ListView) findViewById(R.id.highscores_list);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.highscores_row, from, to));
	}
}
