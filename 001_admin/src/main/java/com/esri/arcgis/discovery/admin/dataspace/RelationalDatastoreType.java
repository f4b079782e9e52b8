/*
 * Wraps a JSON object describing a relational datastore type and reads fields from a nested info
 * object and a dialect-info object inside it. Most getters go through getInfo and then
 * getDialectInfo, and catch exceptions so that a missing level yields null. The admin-property,
 * dialect-class and factory-class getters do not catch, so they throw when data is missing, and
 * isValid turns those throws into false. getPublicJson copies the name, id and user-defined
 * properties into a new object.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class RelationalDatastoreType extends JSONObject {
	/**
	 * Accessors pick keys by fixed index, so reordering the encoded array changes which field
	 * every accessor reads.
	 */
	private static final String jsonKeys[];

	// Keys are stored XOR-encoded and decoded once when the class is loaded.
	static {
		String[] encodedKeys = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		int[] xorKey = { 99, 18, 62, 121, 4 };
		jsonKeys = new String[encodedKeys.length];
		for (int keyIndex = 0; keyIndex < encodedKeys.length; keyIndex++) {
			char[] chars = encodedKeys[keyIndex].toCharArray();
			for (int charIndex = 0; charIndex < chars.length; charIndex++) {
				// Each character is XORed with the key value at charIndex mod 5, cycling through
				// the five values; XOR is its own inverse, so the same step encodes and decodes.
				chars[charIndex] = (char) (chars[charIndex] ^ xorKey[charIndex % 5]);
			}
			jsonKeys[keyIndex] = new String(chars).intern();
		}
	}

	public static final String ID = "";
	/**
	 * None of the accessors below read these constants; they use jsonKeys instead.
	 */
	public static final String PATH = "path";
	public static final String NAME = "name";
	public static final String USER_DEFINED_PROPERTIES = "userDefinedProperties";
	public static final String ENCRYPT = "encrypt";
	public static final String IS_CUSTOM = "isCustom";
	public static final String ADMIN_DEFINED_PROPERTIES = "adminDefinedProperties";
	public static final String DIALECT_CLASS = "dialectClass";
	public static final String DIALECT_FACTORY_CLASS = "dialectFactoryClass";
	public static final String UPLOADED_ITEM_ID = "uploadedItemID";
	public static final String LIBRARY_FILES = "libraryFiles";
	public static final String DIALECT_INFO = "dialectInfo";
	public static final String INFO = "info";
	public static final String IS_UPLOADED_ITEM_REQUIRED = "isUploadedItemRequired";

	public RelationalDatastoreType() {
		super();
	}

	public RelationalDatastoreType(String source) {
		super(source);
	}

	public String getName() {
		try {
			// Any failure, including a null dialect info, gives null.
			return getDialectInfo().getString(jsonKeys[20]);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Every listed field must be non-null, and any exception thrown by a non-catching getter also
	 * counts as invalid.
	 */
	public boolean isValid() {
		try {
			if (getId() == null)
				return false;

			if (getName() == null)
				return false;

			if (getUserDefinedProperties() == null)
				return false;

			if (getAdminProperties() == null)
				return false;

			if (getDialectClass() == null)
				return false;

			if (getDialectFactoryClass() == null)
				return false;

			if (getUploadedItemId() == null)
				return false;

			return true;

		} catch (Exception e) {
			return false;
		}
	}

	public void setPath(String path) {
		put(jsonKeys[2], path);
	}

	public String getPath() {
		return optString(jsonKeys[0]);
	}

	public String getId() {
		try {
			return getDialectInfo().getString(jsonKeys[6]);
		} catch (Exception e) {
			// If the id lookup fails, the name is used instead, so dialect info with a name but no
			// id still passes the id check in isValid.
			return getName();
		}
	}

	public JSONArray getUserDefinedProperties() {
		try {
			return getDialectInfo().getJSONArray(jsonKeys[19]);
		} catch (Exception e) {
			return null;
		}
	}

	public JSONObject getUserDefinedProperty(String propertyName) {
		JSONArray propertiesJsonArray = getUserDefinedProperties();
		if (propertiesJsonArray != null) {
			// Linear scan where the first match wins, so duplicate names resolve to the earliest
			// entry; an element that is not a JSONObject fails the cast.
			for (int i = 0; i < propertiesJsonArray.length(); i++) {
				JSONObject propertyJsonObject = (JSONObject) propertiesJsonArray.get(i);
				if (propertyJsonObject.getString(jsonKeys[7]).equals(propertyName)) {
					return propertyJsonObject;
				}
			}
		}
		return null;
	}

	public boolean isPropertyEncrypted(String propertyName) {
		JSONObject propertyJson = getUserDefinedProperty(propertyName);
		// An unknown property and an absent flag both give false.
		return (propertyJson != null) ? propertyJson.optBoolean(jsonKeys[18], false) : false;
	}

	public boolean isCustom() {
		// Defaults to true when the flag is absent.
		return optBoolean(jsonKeys[16], true);
	}

	public void setIsCustom(boolean isCustom) {
		put(jsonKeys[13], isCustom);
	}

	public JSONObject getAdminProperties() {
		// No catch: if getDialectInfo returns null, this throws NullPointerException.
		return getDialectInfo().getJSONObject(jsonKeys[12]);
	}

	public String getDialectClass() {
		return getDialectInfo().getString(jsonKeys[17]);
	}

	public String getDialectFactoryClass() {
		return getDialectInfo().getString(jsonKeys[3]);
	}

	public String getUploadedItemId() {
		try {
			return getInfo().getString(jsonKeys[15]);
		} catch (Exception e) {
			return null;
		}
	}

	public JSONArray getLibraryFileNames() {
		try {
			return getInfo().getJSONArray(jsonKeys[1]);
		} catch (Exception e) {
			return null;
		}
	}

	public void setDialectInfo(JSONObject dialectInfo) {
		// getInfo returns null when info is absent, so callers must make sure info exists before
		// setting dialect info.
		getInfo().put(jsonKeys[14], dialectInfo);
	}

	public JSONObject getInfo() {
		try {
			return getJSONObject(jsonKeys[21]);
		} catch (Exception e) {
			return null;
		}
	}

	public JSONObject getDialectInfo() {
		try {
			return getInfo().getJSONObject(jsonKeys[8]);
		} catch (Exception e) {
			return null;
		}
	}

	public JSONObject getPublicJson() {
		JSONObject newJson = new JSONObject();

		newJson.put(jsonKeys[11], getName());
		newJson.put(jsonKeys[9], getId());
		newJson.put(jsonKeys[10], getUserDefinedProperties());

		return newJson;
	}

	public boolean isUploadedItemRequired() {
		// Defaults to true when only the flag is absent, but throws when info or its nested object
		// is missing.
		return getInfo().getJSONObject(jsonKeys[4]).optBoolean(jsonKeys[5], true);
	}
}
