/*
 * A JSON object of site property names and values, made either empty or by parsing JSON text.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site-wide system properties, a JSON object of property names and values.
 */
public class SystemProperties extends JSONObject {

	public SystemProperties() {
		super();
	}

	public SystemProperties(String jsonString) {
		super(jsonString);
	}
}
