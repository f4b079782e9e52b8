// Stand-in for the portal's file helper, outside code that cannot be had here: only the member the server calls.
package com.esri.arcgis.portal.util;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes each file or folder (with its contents) that exists; null entries and missing files are skipped.
	 */
	public static void deleteFiles(String[] paths) {
		if (paths == null)
			return;
		for (String path : paths) {
			if (path != null)
				delete(new File(path));
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		file.delete();
	}
}
