/*
 * Clears the running table, an entry named running-table in the given runtime folder, whether that
 * entry is a folder or a single file.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * The table of the service beans running in the app server, kept in the runtime folder. It holds the state of one
 * run of the app server only: it is cleared when the app server starts and when it stops.
 */
public class EJBRunningTable {
	public static final String TABLE_NAME = "running-table";

	public static void clean(String runtimeDir) {
		File table = new File(runtimeDir, TABLE_NAME);
		// A folder needs the recursive delete because File.delete fails on a non-empty folder.
		// Failures are ignored in both branches.
		if (table.isDirectory()) {
			FileUtil.deleteDir(table.getPath());
		} else {
			table.delete();
		}
	}
}
