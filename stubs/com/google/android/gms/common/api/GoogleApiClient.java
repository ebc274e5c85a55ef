/*
 * Stand-in for the Play Games sign-in service's client, which no package registry serves: connect
 * signs the player in at once, and the client stays connected until a disconnect or a sign-out.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

	private boolean connected;

	public GoogleApiClient(Context context) {
	}

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
