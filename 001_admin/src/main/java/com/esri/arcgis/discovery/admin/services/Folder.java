/*
 * A service folder with an optional description, converted to and from JSON under the folderName
 * and description keys. A null or missing name becomes the root folder "", and a null description
 * is left out of the JSON rather than written as null.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A folder of services. The root folder has the name "".
 */
public class Folder {

	static final String KEY_NAME = "folderName";
	static final String KEY_DESCRIPTION = "description";

	private String name;
	private String description;

	public Folder(String name) {
		this.name = name == null ? "" : name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public static JSONObject toJSON(Folder folder) {
		JSONObject json = new JSONObject();
		json.put(KEY_NAME, folder.getName());
		if (folder.getDescription() != null) {
			json.put(KEY_DESCRIPTION, folder.getDescription());
		}
		return json;
	}

	public static Folder fromJSONString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		Folder folder = new Folder(json.optString(KEY_NAME, ""));
		if (json.has(KEY_DESCRIPTION)) {
			// has() guards getString, which throws on a missing key.
			folder.setDescription(json.getString(KEY_DESCRIPTION));
		}
		return folder;
	}
}
