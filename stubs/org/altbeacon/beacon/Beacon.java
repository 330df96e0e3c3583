/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.Beacon: a beacon the stand-in device sees (see
 * BeaconManager.enter).
 */
package org.altbeacon.beacon;

/**
 * Holds only three identifiers, unlike AltBeacon's Beacon, which also has distance, signal
 * strength and bluetooth address.
 */
public class Beacon {

	private final Identifier id1, id2, id3;

	Beacon(Identifier id1, Identifier id2, Identifier id3) {
		this.id1 = id1;
		this.id2 = id2;
		this.id3 = id3;
	}

	public Identifier getId1() {
		return id1;
	}

	public Identifier getId2() {
		return id2;
	}

	public Identifier getId3() {
		return id3;
	}

	@Override
	public boolean equals(Object that) {
		return that instanceof Beacon && ((Beacon) that).toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
	}
}
