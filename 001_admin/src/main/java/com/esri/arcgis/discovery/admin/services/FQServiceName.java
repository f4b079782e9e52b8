/*
 * Identifies a service by folder, name and type, with the root folder stored as "" (a null folder
 * is turned into it). getFQSN renders the name as folder/name.type or name.type, and both toString
 * and hashCode use that form. equals compares the three parts and treats a null name or type like
 * the string "null". JSON round-trips through the folderName, serviceName and type keys.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Fully qualified name of a service: folder, name and type.
 */
public class FQServiceName {

	private static final String KEY_FOLDER = "folderName";
	private static final String KEY_SERVICE = "serviceName";
	private static final String KEY_TYPE = "type";

	private final String folderName;
	private final String serviceName;
	private final String serviceType;

	public FQServiceName(String folderName, String serviceName, String serviceType) {
		this.folderName = folderName == null ? "" : folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceType() {
		return serviceType;
	}

	/**
	 * @return folder/name.type, or name.type for a service in the root folder
	 */
	public String getFQSN() {
		// For example, folder Maps, name Roads and type MapServer give Maps/Roads.MapServer; in
		// the root folder the result is just Roads.MapServer.
		String name = serviceName + "." + serviceType;
		return folderName.isEmpty() ? name : folderName + "/" + name;
	}

	public static JSONObject toJSON(FQServiceName name) {
		JSONObject json = new JSONObject();
		json.put(KEY_FOLDER, name.getFolderName());
		json.put(KEY_SERVICE, name.getServiceName());
		json.put(KEY_TYPE, name.getServiceType());
		return json;
	}

	public static FQServiceName fromJSONString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// A missing folder reads as the root, while a missing name or type makes getString throw.
		return new FQServiceName(json.optString(KEY_FOLDER, ""), json.getString(KEY_SERVICE), json.getString(KEY_TYPE));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FQServiceName)) {
			return false;
		}
		FQServiceName other = (FQServiceName) obj;
		return folderName.equals(other.folderName) && String.valueOf(serviceName).equals(String.valueOf(other.serviceName))
				&& String.valueOf(serviceType).equals(String.valueOf(other.serviceType));
	}

	@Override
	public int hashCode() {
		// Equal names always produce equal FQSN strings, so this hash agrees with equals.
		return getFQSN().hashCode();
	}

	@Override
	public String toString() {
		return getFQSN();
	}
}
