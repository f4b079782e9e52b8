package com.esri.arcgis.discovery.admin.services;

import java.io.File;

/**
 * Finds the server object extension files in a folder.
 */
public class ExtensionManager {

	/**
	 * @return the names of the extension files in the folder; none if it is not a folder
	 */
	public String[] getExtensionFileNames(File dir) {
		String[] names = dir.list(new ExtensionFileFilter(this));
		return names == null ? new String[0] : names;
	}
}
