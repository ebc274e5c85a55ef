/*
 * Lets the user pick beginner, advanced or pro, then opens GameType with the choice as the
 * SkillLevel extra; a locked level opens Purchases instead. A level counts as available when
 * TheGame's full-game flag is set or its classic mode was unlocked. onResume swaps in the unlocked
 * icons, so returning from a purchase shows the new state.
 */
package com.jalrazo.udigits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Screen on which user selects the skill level
 */

public class SkillLevel extends Activity {
	
	/**
	 * Holds the most recently constructed screen; onDestroy clears it only if no newer screen has
	 * replaced it.
	 */
	private static SkillLevel instance;

	// 0: beginner, 1: advanced, 2: pro
	private static int selectedSkillLevel;
	
	public SkillLevel() {
		instance = this;
	}
	
	public static SkillLevel getInstance() {
		return instance;
	}

	/**
	 * Reads the static selectedSkillLevel, so each click handler sets it just before calling this.
	 */
	private void openGameType() {
		Intent intent = new Intent(SkillLevel.this, GameType.class);
		intent.putExtra("SkillLevel", selectedSkillLevel);
		SkillLevel.this.startActivity(intent);
	}
	
	private void openPurchases() {
		Intent intent = new Intent(SkillLevel.this, Purchases.class);
		SkillLevel.this.startActivity(intent);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.skilllevel);

		// determine if game has been purchased before
		TheGame.loadFullGame();

		// Select beginner skill level
		LinearLayout beginnerArea = (LinearLayout) findViewById(R.id.area_skilllevel_beginner);
		beginnerArea.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				selectedSkillLevel = 0;
				openGameType();
			}
		});
		
		// Select advanced skill level
		LinearLayout advancedArea = (LinearLayout) findViewById(R.id.area_skilllevel_advanced);
		// Advanced and pro read TheGame.isFullGame, which the loadFullGame call in onCreate has
		// filled from preferences; beginner needs no check.
		advancedArea.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				if (TheGame.isFullGame ||
						TheGame.isAdvancedClassicUnlocked()) {
					
					selectedSkillLevel = 1;
					openGameType();
				} else {
					
					openPurchases();
				}
			}
		});
		
		LinearLayout proArea = (LinearLayout) findViewById(R.id.area_skilllevel_pro);
		proArea.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				if (TheGame.isFullGame ||
						TheGame.isProClassicUnlocked()) {
					
					selectedSkillLevel = 2;
					openGameType();
				} else {
					
					openPurchases();
				}
			}
		});
		

	}

	protected void onResume() {
		super.onResume();

		// Icons are switched here only to the unlocked form; locked levels keep the layout's
		// default image.
		if (TheGame.isFullGame ||
				TheGame.isAdvancedClassicUnlocked()) {
			ImageView advancedImage = (ImageView) findViewById(R.id.imageview_skilllevel_advanced);
			advancedImage.setBackgroundResource(R.drawable.icon_main_menu_advanced);
		}
		
		if (TheGame.isFullGame ||
				TheGame.isProClassicUnlocked()) {
			ImageView proImage = (ImageView) findViewById(R.id.imageview_skilllevel_pro);
			proImage.setBackgroundResource(R.drawable.icon_main_menu_pro);
		}
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
		// a screen made again, as on rotation, has already taken the place of this one
		if (instance == this)
			instance = null;
	}
}
