// Stand-in for Google Play services, which cannot run here.
// Made by GoogleMap.addMarker, which passes what remove() must do to take it off the map.
package com.google.android.gms.maps.model;

public final class Marker {
	private final String title;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final Runnable onRemove;

	public Marker(MarkerOptions options, Runnable onRemove) {
		title = options.title;
		position = options.position;
		icon = options.icon;
		this.onRemove = onRemove;
	}

	public void remove() {
		onRemove.run();
	}

	@Override
	public String toString() {
		return "\"" + title + "\" at " + position + (icon != null ? ", hue " + icon.hue : "");
	}
}
