// Stand-in for Google Play services, which cannot run here.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
	LocationSettingsRequest() {
	}

	public static final class Builder {
		public Builder addLocationRequest(LocationRequest request) {
			return this;
		}

		public LocationSettingsRequest build() {
			return new LocationSettingsRequest();
		}
	}
}
