// Stand-in for Google Play services, which cannot run here.
// The location settings check always succeeds.
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;

public class SettingsClient {
	SettingsClient() {
	}

	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
		return new Task<LocationSettingsResponse>(new LocationSettingsResponse());
	}
}
