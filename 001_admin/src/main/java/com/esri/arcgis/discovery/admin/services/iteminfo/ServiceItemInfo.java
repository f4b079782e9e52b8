/*
 * Wraps the item information as a JSON object parsed once, with the thumbnail's file name and data
 * stream carried beside it rather than inside the JSON. FSConfigStore copies that stream into the
 * store on write, and on read it sets only the file name. toMap flattens the JSON into plain
 * values, and UploadContent hands out one stored upload as a stream that its holder closes through
 * close().
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The item information of a service (description, summary, tags, thumbnail and so on) as a JSON document,
 * with the thumbnail image that goes with it when one is being uploaded.
 */
public class ServiceItemInfo {

	private final JSONObject json;
	private String thumbnailFilename = null;
	private InputStream thumbnailData = null;

	public ServiceItemInfo(String json) {
		// Null, empty or blank text gives an empty object, so toJSON never returns null; for
		// example "  " gives {}.
		this.json = json == null || json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
	}

	public JSONObject toJSON() {
		// Returns the object itself, not a copy, so changes made to it change this item
		// information.
		return json;
	}

	public String getThumbnailFilename() {
		return thumbnailFilename;
	}

	public void setThumbnailFilename(String thumbnailFilename) {
		this.thumbnailFilename = thumbnailFilename;
	}

	public InputStream getThumbnailData() {
		return thumbnailData;
	}

	public void setThumbnailData(InputStream thumbnailData) {
		this.thumbnailData = thumbnailData;
	}

	/**
	 * @return the item information as a map of its keys to their values; a list value (the tags) is given
	 * as one comma separated string
	 */
	public static Map<String, Object> toMap(ServiceItemInfo info) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<?> it = info.json.keys(); it.hasNext(); ) {
			String key = (String) it.next();
			Object value = info.json.opt(key);
			// A list such as ["a","b"] becomes the string "a,b", JSON null becomes Java null, and
			// any other value is put in the map as it is.
			if (value instanceof org.json.JSONArray) {
				org.json.JSONArray arr = (org.json.JSONArray) value;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < arr.length(); i++) {
					if (i > 0)
						sb.append(',');
					sb.append(arr.optString(i));
				}
				value = sb.toString();
			} else if (value == JSONObject.NULL) {
				value = null;
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * A file uploaded with the item information (such as its thumbnail), read from the config store.
	 */
	public static class UploadContent {

		private final InputStream contentStream;

		public UploadContent(InputStream contentStream) {
			this.contentStream = contentStream;
		}

		public InputStream getContentStream() {
			return contentStream;
		}

		public void close() throws IOException {
			// A holder made with a null stream can still be closed without error.
			if (contentStream != null)
				contentStream.close();
		}
	}
}
