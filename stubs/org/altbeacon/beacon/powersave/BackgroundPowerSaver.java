/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.powersave.BackgroundPowerSaver: the stand-in
 * device scans only when a run or test says so, so there is no power to save.
 */
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {

	public BackgroundPowerSaver(Context context) {
	}
}
