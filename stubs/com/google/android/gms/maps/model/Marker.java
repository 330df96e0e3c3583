/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker on the
 * stand-in GoogleMap, which makes it in addMarker. Equal only to itself, as the app's
 * marker-to-store maps need.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
