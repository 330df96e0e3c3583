/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.BeaconParser: the stand-in device hands over
 * beacons already parsed, so the layout is not needed.
 */
package org.altbeacon.beacon;

public class BeaconParser {

	public BeaconParser setBeaconLayout(String beaconLayout) {
		return this;
	}
}
