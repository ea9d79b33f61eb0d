// Stand-in for Google Play services, which cannot run here.
// Answers a request once with the device's newest last known location from LocationManager
// (under Robolectric: set with ShadowLocationManager), and not at all when there is none.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class FusedLocationProviderClient {
	private final Context context;
	private Handler handler;

	FusedLocationProviderClient(Context context) {
		this.context = context;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime()))
				last = location;
		}
		if (last == null)
			return;
		final LocationResult result = new LocationResult(last);
		handler = new Handler(looper);
		handler.postAtTime(new Runnable() {
			public void run() {
				callback.onLocationResult(result);
			}
		}, callback, SystemClock.uptimeMillis());
	}

	public void removeLocationUpdates(LocationCallback callback) {
		if (handler != null)
			handler.removeCallbacksAndMessages(callback);
	}
}
