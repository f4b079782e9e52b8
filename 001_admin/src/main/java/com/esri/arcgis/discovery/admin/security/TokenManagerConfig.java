/*
 * Reads the token service's type and properties from JSON, using the same keys and property reader
 * as IdentityStoreConfig.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Map;

/**
 * The configuration of the token service: its type and its properties.
 */
public class TokenManagerConfig {

	private final String type;
	private final Map<String, String> properties;

	public TokenManagerConfig(String type, Map<String, String> properties) {
		this.type = type;
		this.properties = properties;
	}

	public static TokenManagerConfig fromJSONString(String json) {
		JSONObject config = new JSONObject(json);
		// A missing type gives null, and readProperties gives an empty map when there is no
		// properties object.
		return new TokenManagerConfig(config.optString(IdentityStoreConfig.TYPE, null), IdentityStoreConfig.readProperties(config));
	}
}
