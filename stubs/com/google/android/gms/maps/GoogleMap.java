/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: a renderer that draws
 * nothing but keeps what the app sets (markers, camera, info-window adapter, listeners). A test
 * taps through it: getMarkers() lists the markers, clickMarker(marker) and
 * clickInfoWindow(marker) act as a user's tap on the map would.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMarkerClickListener onMarkerClickListener;

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public final void clear() {
		markers.clear();
	}

	public final void animateCamera(CameraUpdate update) {
		camera = update.position;
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	/** There is no location layer to show. */
	public final void setMyLocationEnabled(boolean enabled) {
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/** Stand-in only: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Stand-in only: a tap on the marker. Unless the marker-click listener returns true, the camera
	 * centres on the marker and its info window opens: the view returned is the adapter's (its
	 * getInfoWindow, else its getInfoContents), or null for the default window.
	 */
	public View clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return null;
		camera = new CameraPosition.Builder().target(marker.getPosition()).zoom(camera.zoom).build();
		if (infoWindowAdapter == null) return null;
		View window = infoWindowAdapter.getInfoWindow(marker);
		return window != null ? window : infoWindowAdapter.getInfoContents(marker);
	}

	/** Stand-in only: a tap on the marker's open info window. */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
	}
}
