/*
 * Gives the directory connection code the server's home folder, taken unchanged from
 * PathFinder.getArcGISHomeDir.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Helpers of the directory (user and role store) connections.
 */
public class DCUtil {

	/**
	 * The server's home folder, where the files shipped with the server are.
	 */
	public static String getArcGISServerHomeDir() {
		return PathFinder.getArcGISHomeDir();
	}
}
