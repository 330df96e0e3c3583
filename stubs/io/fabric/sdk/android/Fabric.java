/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric (crash reporting's start): there is no
 * crash-report service here, so it starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private Fabric() {
	}

	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
