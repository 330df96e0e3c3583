/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.startup.BootstrapNotifier, with the monitoring
 * calls of the library's MonitorNotifier, which it extends there.
 */
package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.Region;

public interface BootstrapNotifier {

	int INSIDE = 1;
	int OUTSIDE = 0;

	Context getApplicationContext();

	void didEnterRegion(Region region);

	void didExitRegion(Region region);

	void didDetermineStateForRegion(int state, Region region);
}
