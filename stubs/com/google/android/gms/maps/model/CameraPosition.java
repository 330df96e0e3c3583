/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition: where the
 * map's camera looks, and how close.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	private CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder {

		private LatLng target;
		private float zoom;

		public Builder target(LatLng location) {
			target = location;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom);
		}
	}
}
