/*
 * An uploaded item: its id, the uploaded file's name, and the absolute path of the item's folder.
 */
package com.esri.arcgis.discovery.admin.uploads;

/**
 * A file uploaded to the server. It is kept as the only file of a folder named by the item's ID in the
 * uploads directory.
 */
public class Item {

	private final String itemID;
	private final String itemName;
	/**
	 * The folder, not the file; the file's path is this folder joined with the item name.
	 */
	private final String pathOnServer;

	public Item(String itemID, String itemName, String pathOnServer) {
		this.itemID = itemID;
		this.itemName = itemName;
		this.pathOnServer = pathOnServer;
	}

	public String getItemID() {
		return itemID;
	}

	/**
	 * @return the name of the uploaded file
	 */
	public String getItemName() {
		return itemName;
	}

	/**
	 * @return the folder on this server that holds the uploaded file
	 */
	public String getPathOnServer() {
		return pathOnServer;
	}
}
