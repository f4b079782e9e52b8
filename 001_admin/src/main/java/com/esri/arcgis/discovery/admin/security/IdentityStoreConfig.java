/*
 * Converts a store's type and properties to and from JSON; readProperties is shared with
 * TokenManagerConfig.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of a user or role store: its type and its properties.
 */
public class IdentityStoreConfig {

	public static final String TYPE = "type";
	public static final String PROPERTIES = "properties";

	private final String type;
	private final Map<String, String> properties;

	public IdentityStoreConfig(String type, Map<String, String> properties) {
		this.type = type;
		this.properties = properties;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// putOpt, unlike put, skips a null value, so a null type leaves the key out.
		json.putOpt(TYPE, type);
		// A null properties map likewise writes no properties key; fromJSONString then reads back
		// an empty map, not null.
		if (properties != null)
			json.put(PROPERTIES, new JSONObject(properties));
		return json;
	}

	public static IdentityStoreConfig fromJSONString(String json) {
		JSONObject config = new JSONObject(json);
		return new IdentityStoreConfig(config.optString(TYPE, null), readProperties(config));
	}

	static Map<String, String> readProperties(JSONObject config) {
		// LinkedHashMap keeps the keys in the order the JSON iterator returns them.
		Map<String, String> properties = new LinkedHashMap<String, String>();
		org.json.JSONObject json = config.optJSONObject(PROPERTIES);
		if (json == null)
			return properties;
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Every value is stored as its text form, so the number 5 becomes "5" and a nested
			// object becomes its JSON string.
			properties.put(key, json.get(key).toString());
		}
		return properties;
	}
}
