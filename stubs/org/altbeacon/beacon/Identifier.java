/*
 * Stand-in for AltBeacon's org.altbeacon.beacon.Identifier: one part of a beacon's id (UUID,
 * major or minor), kept as its text in lower case.
 */
package org.altbeacon.beacon;

import java.util.Locale;

public class Identifier {

	private final String value;

	private Identifier(String value) {
		this.value = value;
	}

	public static Identifier parse(String stringValue) {
		return new Identifier(stringValue.trim().toLowerCase(Locale.US));
	}

	@Override
	public boolean equals(Object that) {
		return that instanceof Identifier && ((Identifier) that).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
