/*
 * Runs the settings screen: sound and vibration toggles persisted through TheGame, sign-in and
 * sign-out for game services, and a link to the About screen. A GameServicesHelper is built in
 * onCreate and driven by onStart and onStop. Its callbacks store a status in preferences (0
 * failed, 1 signed in, 2 signed out by the user) and refresh which of the login and logout views
 * is shown. While signed in, opening About is counted, and from the fourth such visit an
 * achievement is unlocked.
 */
package com.jalrazo.udigits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.google.android.gms.games.Games;
import com.jalrazo.udigits.error.GameServicesHelper;

/**
 * Screen for
 * - setup of the game
 * - sign in to game services
 * - about screen
 * 
 */

public class Settings extends Activity {
	
	//  Game Services
	private GameServicesHelper gameHelper;

	/**
	 * Must run before onStart, which calls into gameHelper; onCreate calls it for that reason.
	 */
	private void setupGameHelper() {

		gameHelper =  new GameServicesHelper(this, 1);
		gameHelper.setListener(new GameServicesHelper.SignInListener() {
			
			
			@Override
			public void onSignInFailed() {
				Log.d("Settings", "gameHelper: onSignInFailed");

				TheGame.setGameServicesStatus(0);

				updateGameServicesVisibility();
			}

			@Override
			public void onSignInSucceeded() {
				Log.d("Settings", "gameHelper: onSignInSucceeded");

				TheGame.setGameServicesStatus(1);

				updateGameServicesVisibility();
			}			
		});
		
		// status 1 means connected
		gameHelper.setSignInRequested(1 == TheGame.getGameServicesStatus());

	}

	/**
	 * Shows exactly one of the login button and the logout text, chosen by the stored status;
	 * statuses 0 and 2 both show the login button.
	 */
	private void updateGameServicesVisibility () {
		
		if (1 == TheGame.getGameServicesStatus()) {
			Log.d("Settings", "SetGameServicesVisibility: Logged in");
			findViewById(R.id.settings_game_services_login).setVisibility(View.GONE);
			findViewById(R.id.settings_game_services_logout).setVisibility(View.VISIBLE);
		} else {
			Log.d("Settings", "SetGameServicesVisibility: Logged out");
			findViewById(R.id.settings_game_services_login).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_game_services_logout).setVisibility(View.GONE);
		}
		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		// Switch sounds
		final CheckedTextView soundToggle = (CheckedTextView) findViewById(R.id.settings_sounds);
		soundToggle.setChecked(TheGame.loadSoundEnabled());

		// CheckedTextView does not change its checked state on click by itself, so the listener
		// toggles it first and then persists the new state.
		soundToggle.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				soundToggle.toggle();
				TheGame.setSoundEnabled(soundToggle.isChecked());
			}
		});

		// Switch vibration
		final CheckedTextView vibrationToggle = (CheckedTextView) findViewById(R.id.settings_vibration);
		vibrationToggle.setChecked(TheGame.loadVibrationEnabled());

		vibrationToggle.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				vibrationToggle.toggle();
				TheGame.setVibrationEnabled(vibrationToggle.isChecked());
			}
		});
		
		setupGameHelper();
		
		updateGameServicesVisibility();
		
		SignInButton signInButton = (SignInButton) findViewById(R.id.settings_game_services_login);
		signInButton.setOnClickListener(new android.view.View.OnClickListener(){

			public void onClick(View v) {
				Log.d("Settings", "SignInButton: onClick");
				// Sign-in is marked as requested before beginSignIn; the resulting status is
				// stored by the listener callbacks.
				gameHelper.setSignInRequested(true);
				gameHelper.beginSignIn();
			}
			
		});
				
		TextView signOutText = (TextView) findViewById(R.id.settings_game_services_logout);
		signOutText.setOnClickListener(new android.view.View.OnClickListener(){

			public void onClick(View v) {
				Log.d("Settings", "SignOutText: onClick");
				// Sign-out runs only while the helper reports a signed-in client. Sign-in is
				// un-requested before disconnecting, and the stored status 2 stops setupGameHelper
				// from requesting sign-in on the next visit.
				if (gameHelper != null && gameHelper.isSignedIn()) {
					gameHelper.setSignInRequested(false);
					Games.signOut(gameHelper.getApiClient());
					gameHelper.disconnect();
					
					// status 2 means signed out by the user
					TheGame.setGameServicesStatus(2);
					
					updateGameServicesVisibility();
				}
			}
			
		});
				
		// Switch about
		final TextView aboutButton = (TextView) findViewById(R.id.menu_about);
		aboutButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {

				// Increase counter for achievement "curious about"
				if (1 == TheGame.getGameServicesStatus()) {
					// The count stops at 3. The first three signed-in opens raise it to 3; from
					// the fourth on it reads 3, so unlock is called on each such open and the
					// count stays 3.
					int opened = TheGame.getAboutOpenedCount();
					
					if (3 == opened) {
						Games.Achievements.unlock(gameHelper.getApiClient(),
								getResources().getString(R.string.achievement_curious_about));
					}

					if (opened < 3) {
						TheGame.setAboutOpenedCount(opened + 1);
					}
				}

				Intent intent = new Intent(Settings.this, About.class);
				Settings.this.startActivity(intent);
			}
		});
	}

	protected void onStart() {
		super.onStart();
		Log.d("Settings", "Activity onStart");
		gameHelper.onStart(this);
	}

	protected void onStop() {
		super.onStop();
		Log.d("Settings", "Activity onStop");
		gameHelper.onStop();
	}
}
