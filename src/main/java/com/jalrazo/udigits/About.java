package com.jalrazo.udigits;

import android.app.Activity;
import android.os.Bundle;

/**
 * Screen telling what the game is
 */

public class About extends Activity {

	/**
	 * Only shows the about layout; it keeps no state of its own.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
	}
}
