/*
 * Stand-in for the mobile ads service, which no package registry serves. The app only starts it.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	public static void initialize(Context context, String applicationId) {
	}
}
