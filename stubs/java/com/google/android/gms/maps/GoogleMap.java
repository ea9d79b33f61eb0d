// Stand-in for Google Play services, which cannot run here.
// The map draws itself as plain text on its fragment's TextView: the map type, where the camera
// is and every marker, redrawn on each change.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private TextView view;
	private int mapType = MAP_TYPE_NORMAL;
	private CameraUpdate camera;
	private final List<Marker> markers = new ArrayList<Marker>();

	GoogleMap() {
	}

	void setView(TextView view) {
		this.view = view;
		render();
	}

	public void setMapType(int type) {
		mapType = type;
		render();
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker[] marker = new Marker[1];
		marker[0] = new Marker(options, new Runnable() {
			public void run() {
				markers.remove(marker[0]);
				render();
			}
		});
		markers.add(marker[0]);
		render();
		return marker[0];
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		render();
	}

	private void render() {
		if (view == null)
			return;
		StringBuilder text = new StringBuilder("Map (stand-in), type ")
				.append(mapType == MAP_TYPE_NORMAL ? "normal" : String.valueOf(mapType));
		if (camera != null)
			text.append("\nCamera at ").append(camera.target).append(", zoom ").append(camera.zoom);
		for (Marker marker : markers)
			text.append("\nMarker ").append(marker);
		view.setText(text);
	}
}
