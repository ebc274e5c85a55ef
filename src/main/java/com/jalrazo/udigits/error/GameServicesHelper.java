package com.jalrazo.udigits.error;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to the game services for one activity, and out again when it stops.
 */
public class GameServicesHelper {

	public interface SignInListener {
		public void onSignInFailed();

		public void onSignInSucceeded();
	}

	private GoogleApiClient apiClient;
	private SignInListener listener;
	private boolean signInRequested;

	/**
	 * @param clients - which game services clients to use; 1 is the games client
	 */
	public GameServicesHelper(Activity activity, int clients) {
		apiClient = new GoogleApiClient(activity);
	}

	public void setListener(SignInListener listener) {
		this.listener = listener;
	}

	public void setSignInRequested(boolean requested) {
		signInRequested = requested;
	}

	/**
	 * Connects and tells the listener, if any, how it went
	 */
	public void beginSignIn() {
		apiClient.connect();

		// Without a listener, connect still happens and only the report is skipped.
		if (listener == null) {
			return;
		}
		if (apiClient.isConnected()) {
			listener.onSignInSucceeded();
		} else {
			listener.onSignInFailed();
		}
	}

	public boolean isSignedIn() {
		return apiClient.isConnected();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public void disconnect() {
		apiClient.disconnect();
	}

	public void onStart(Activity activity) {
		// Does nothing unless setSignInRequested(true) came first.
		if (signInRequested) {
			beginSignIn();
		}
	}

	/**
	 * Disconnects even when no sign-in was started.
	 */
	public void onStop() {
		disconnect();
	}
}
