/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.startup.RegionBootstrap: starts monitoring the
 * region for the notifier on the stand-in device (see BeaconManager.enter and leave).
 */
package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

public class RegionBootstrap {

	public RegionBootstrap(BootstrapNotifier application, Region region) {
		BeaconManager.getInstanceForApplication(application.getApplicationContext()).startMonitoring(application, region);
	}
}
