/*
 * Platform checks based on the os.name property and the environment. A missing os.name reads as
 * empty, which means not Windows.
 */
package com.esri.arcgis.discovery.util;

public class OSUtil {
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** True when the Windows build runs under Wine (Wine sets these variables in the processes it starts). */
	public static boolean isWine() {
		return isWindows() && (System.getenv("WINEPREFIX") != null || System.getenv("WINELOADER") != null);
	}
}
