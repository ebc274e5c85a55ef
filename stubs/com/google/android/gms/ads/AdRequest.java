/*
 * Stand-in for the mobile ads service's ad request, which no package registry serves.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
