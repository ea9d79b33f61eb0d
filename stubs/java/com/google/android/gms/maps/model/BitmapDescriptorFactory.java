// Stand-in for Google Play services, which cannot run here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_MAGENTA = 300.0f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
