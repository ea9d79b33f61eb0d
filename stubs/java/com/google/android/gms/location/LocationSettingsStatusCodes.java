// Stand-in for Google Play services, which cannot run here.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
	public static final int RESOLUTION_REQUIRED = 6;
}
