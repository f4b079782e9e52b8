/*
 * Converts between the JSON types and plain Java values: an object to a map, and a string array to
 * a JSON array kept in order.
 */
package com.esri.arcgis.discovery.util;

import java.util.Map;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class JSONUtil {
	/** The object as a map; nested objects and arrays become maps and lists. */
	public static Map<String, Object> toMap(JSONObject json) {
		return json.toMap();
	}

	/**
	 * values must not be null.
	 */
	public static JSONArray convertStringArrayToJsonArray(String[] values) {
		JSONArray array = new JSONArray();
		for (String value : values) {
			array.put(value);
		}
		return array;
	}
}
