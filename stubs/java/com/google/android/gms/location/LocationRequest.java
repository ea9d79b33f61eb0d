// Stand-in for Google Play services, which cannot run here.
// The stand-in client answers once whatever the request asks, so nothing is kept.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
