// Stand-in for Google Play services' GoogleApiAvailability: only the instance is fetched.
package com.google.android.gms.common;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return sInstance;
	}
}
