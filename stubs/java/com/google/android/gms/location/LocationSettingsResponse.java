// Stand-in for Google Play services, which cannot run here.
package com.google.android.gms.location;

public class LocationSettingsResponse {
	LocationSettingsResponse() {
	}
}
