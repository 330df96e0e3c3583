/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.BeaconManager, and for the beacon device: nothing
 * scans here. A run or a test plays the device with two static calls, each one scan cycle:
 *   BeaconManager.enter(uuid, major, minor)  the beacon is seen (with those still in range);
 *   BeaconManager.leave(uuid, major, minor)  the beacon is no longer seen.
 * As the library does, a monitored region that gains its first beacon in range gets
 * didDetermineStateForRegion(INSIDE) and didEnterRegion, one that loses its last gets
 * didDetermineStateForRegion(OUTSIDE) and didExitRegion; then the range notifier gets, for each
 * ranged region, the beacons in range that match it (maybe none). The calls come on the caller's
 * thread; with no BeaconManager made (beacons off) they do nothing.
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.startup.BootstrapNotifier;

public class BeaconManager {

	private static BeaconManager instance;
	private final Context context;
	private final List<BeaconParser> beaconParsers = new ArrayList<BeaconParser>();
	private final Map<Region, BootstrapNotifier> monitored = new IdentityHashMap<Region, BootstrapNotifier>();
	private final Map<Region, Boolean> inside = new IdentityHashMap<Region, Boolean>();
	private final List<Region> ranged = new ArrayList<Region>();
	private final Set<Beacon> inRange = new LinkedHashSet<Beacon>();
	private RangeNotifier rangeNotifier;

	private BeaconManager(Context context) {
		this.context = context;
	}

	public static synchronized BeaconManager getInstanceForApplication(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) instance = new BeaconManager(app);
		return instance;
	}

	public void setBackgroundBetweenScanPeriod(long p) {
	}

	public List<BeaconParser> getBeaconParsers() {
		return beaconParsers;
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		if (!ranged.contains(region)) ranged.add(region);
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	/** Stand-in only: how RegionBootstrap starts monitoring. */
	public void startMonitoring(BootstrapNotifier notifier, Region region) {
		monitored.put(region, notifier);
		inside.put(region, false);
	}

	public static void enter(String id1, String id2, String id3) {
		scan(id1, id2, id3, true);
	}

	public static void leave(String id1, String id2, String id3) {
		scan(id1, id2, id3, false);
	}

	private static void scan(String id1, String id2, String id3, boolean seen) {
		BeaconManager manager;
		synchronized (BeaconManager.class) {
			manager = instance;
		}
		if (manager == null) return;
		Beacon beacon = new Beacon(Identifier.parse(id1), Identifier.parse(id2), Identifier.parse(id3));
		if (seen) manager.inRange.add(beacon);
		else manager.inRange.remove(beacon);
		manager.scanCycle();
	}

	private void scanCycle() {
		for (Region region : new ArrayList<Region>(monitored.keySet())) {
			boolean now = !inRange(region).isEmpty();
			if (now == inside.get(region)) continue;
			inside.put(region, now);
			BootstrapNotifier notifier = monitored.get(region);
			notifier.didDetermineStateForRegion(now ? BootstrapNotifier.INSIDE : BootstrapNotifier.OUTSIDE, region);
			if (now) notifier.didEnterRegion(region);
			else notifier.didExitRegion(region);
		}
		for (Region region : new ArrayList<Region>(ranged)) {
			if (rangeNotifier != null) rangeNotifier.didRangeBeaconsInRegion(inRange(region), region);
		}
	}

	private Collection<Beacon> inRange(Region region) {
		List<Beacon> beacons = new ArrayList<Beacon>();
		for (Beacon beacon : inRange) if (region.matchesBeacon(beacon)) beacons.add(beacon);
		return beacons;
	}
}
