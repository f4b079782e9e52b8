/*
 * Fails fast and names the index of the first null value, e.g. checkForNull(a, null) reports
 * position 1.
 */
package com.esri.arcgis.discovery.util;

public class Args {
	/**
	 * Throws an IllegalArgumentException when the array or one of its values is null.
	 */
	public static void checkForNull(Object... args) {
		if (args == null) {
			throw new IllegalArgumentException("null argument");
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				throw new IllegalArgumentException("null argument at position " + i);
			}
		}
	}
}
