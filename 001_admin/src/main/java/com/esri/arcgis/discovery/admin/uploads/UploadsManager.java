/*
 * Finds an uploaded item by treating its id as the name of a subfolder of the uploads directory.
 */
package com.esri.arcgis.discovery.admin.uploads;

import java.io.File;

/**
 * Finds the items uploaded to the server. Each item is a folder of the uploads directory, named by the
 * item's ID and holding the uploaded file.
 */
public class UploadsManager {

	private final File uploadsDir;

	public UploadsManager(String uploadsDir) {
		this.uploadsDir = new File(uploadsDir);
	}

	/**
	 * @return the uploaded item, or null if there is no item with that ID
	 */
	public Item getItem(String itemID) {
		if (itemID == null || itemID.isEmpty())
			return null;
		File itemDir = new File(uploadsDir, itemID);
		// listFiles gives null for a missing folder; only regular files count, and the first one
		// listed names the item.
		File[] files = itemDir.listFiles(File::isFile);
		if (files == null || files.length == 0)
			return null;
		return new Item(itemID, files[0].getName(), itemDir.getAbsolutePath());
	}
}
