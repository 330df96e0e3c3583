/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: a
 * marker icon, which the stand-in map never draws.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
