/*
 * Holds a list of data path strings and converts it to and from JSON. The string constructor, also
 * reached through fromJSON, first parses the input as a JSON object and requires one keyed
 * attribute in it. It then pulls the paths out of the raw text between its outer brackets. toJSON
 * writes the paths back under one key, and toArray reads an array of strings out of a JSON object.
 * Lookup keys come from a static table filled once at class load, and the shared static checkFlag,
 * when nonzero, makes every loop here stop after its first element.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DataSources
{
	public static final String REGISTER_FOLDERS = "";
	public static final String FOLDERS = "";
	public static final String DIR = "";
	public static final String FILE_EXTN = "";
	public static String dataSourceXmlFormat;
	public static final String xpathDataSourceSearchStr = "";
	private List<String> paths;
	/**
	 * Shared with IndexingOptions, which can raise it. Each loop here reads it once on entry.
	 */
	public static int checkFlag = 0;
	/**
	 * Filled by the static initializer and indexed from 0 to 6 by the methods below.
	 */
	private static final String[] keys;
	
	public DataSources(List<String> paths)
	{
		// Keeps the caller's list itself, so later changes to it show through getDataPaths and
		// toJSON.
		this.paths = paths;
	}

	public DataSources(String dataSourcesString) throws Exception
	{
		Args.checkForNull(new Object[] { dataSourcesString });
		JSONObject jsonObj = parseJsonObject(dataSourcesString);

		// The parsed object only serves this check, and the returned paths are parsed again from
		// the raw string.
		if (jsonObj.isNull(keys[3])) {
			throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(keys[4], keys[2]).message());
		}
		this.paths = parseStringList(dataSourcesString);
	}
	
	/**
	 * Returns the trimmed entries found between the first '[' and the last ']'. An empty list
	 * comes back when '[' is missing or at index 0 (so a bare array yields nothing) or ']' is
	 * absent. For {"a":["x"]}, '[' is at 5 and ']' is at 9, so the text at 6 to 8 is scanned. With
	 * checkFlag at zero, blank entries are dropped; otherwise only the first entry is returned,
	 * even when it is blank.
	 */
	private static List<String> parseStringList(String multValStr) {
		int flag = checkFlag;
		int startIndex = multValStr.indexOf('[');
		int endIndex = multValStr.lastIndexOf(']');
		List<String> subStrList = new ArrayList<String>();
		if ((startIndex <= 0) || (endIndex <= 1) || 
				(multValStr.length() <= 2)) {
			return subStrList;
		}
		String commaSeperatedStr = multValStr.substring(startIndex + 1,
				endIndex);

		String[] subStrArray = commaSeperatedStr.split("");
		for (int i = 0; i < subStrArray.length; ++i) {
			String decodedStr;
			String prevDecodedStr = subStrArray[i];
			prevDecodedStr = prevDecodedStr.trim();
			if ((prevDecodedStr.length() == 0) && (flag == 0)) {
				continue;
			}
			startIndex = prevDecodedStr.indexOf("");
			endIndex = prevDecodedStr.lastIndexOf("");

			if ((startIndex == 0) && (endIndex > 0)) {
				// strip the enclosing quote characters
				decodedStr = prevDecodedStr.substring(startIndex + 1, endIndex);

				if ((decodedStr.length() == 0) && (flag == 0)) {
					continue;
				}
			} else {
				decodedStr = prevDecodedStr;
			}
			subStrList.add(decodedStr);
			if (flag != 0)
				break;
		}
		return subStrList;
	}

	public Collection<String> getDataPaths()
	{
		// Returns the stored list, not a copy.
		return this.paths;
	}

	public static List<String> toArray(JSONObject dataSources) { int flag = checkFlag;
		// A missing array gives an immutable empty list. Otherwise elements are read in order with
		// getString.
		JSONArray dataPathsArray = (JSONArray)dataSources.get(keys[6]);
		if (dataPathsArray == null)
			return Collections.emptyList();

		int length = dataPathsArray.length();
		List<String> data = new LinkedList<String>();

		for (int i = 0; i < length; ++i) {
			String dataPath = dataPathsArray.getString(i);
			data.add(dataPath);
			if (flag != 0)
				break;
		}
		return data;
	}

	public static JSONObject toJSON(DataSources dataSources)
			throws AdminException {
		int flag = checkFlag;
		JSONObject dataSourcesObj = new JSONObject();
		try {
			// Null or empty paths are written as a one-element array under keys[0], not as an
			// empty array under keys[1].
			if ((dataSources.paths == null)
					|| (dataSources.paths.size() == 0))
				return dataSourcesObj.put(keys[0], new JSONArray().put(""));
			JSONArray dataPathArray = new JSONArray();
			for (String path : dataSources.paths) {
				dataPathArray.put(path);
				if (flag != 0)
					break;
			}
			return dataSourcesObj.put(keys[1], dataPathArray);
		}
		catch (JSONException e) {
			// Keeps only the message of the JSON error.
			throw new AdminException(e.getMessage());
		}
	}

	public static DataSources fromJSON(String dataSourceStr) throws Exception
	{
		return new DataSources(dataSourceStr);
	}

	/**
	 * Never fails on malformed JSON; it builds the object by hand instead.
	 */
	private JSONObject parseJsonObject(String dataSourcesString) {
		JSONObject jsonObj;
		int flag = checkFlag;
		try
		{
			jsonObj = new JSONObject(dataSourcesString);
		}
		catch (Exception e)
		{
			// not valid JSON: collect the entries between the brackets
			jsonObj = new JSONObject();
			int startIndex = dataSourcesString.indexOf('[');
			// Uses the first ']' rather than the last. A missing ']' makes substring throw, and
			// that exception leaves the constructor.
			int endIndex = dataSourcesString.indexOf(']');
			dataSourcesString = dataSourcesString.substring(startIndex + 1,
					endIndex);
			String[] paths = dataSourcesString.split("");

			JSONArray pathsArray = new JSONArray();

			for (String path : paths) {
				if (!path.isEmpty() && !path.equals("")) {
					pathsArray.put(path);
				}
				if (flag != 0) {
					break;
				}
			}
			jsonObj.put(keys[5], pathsArray);
		}

		return jsonObj;
	}

	// XORs each character with a repeating five-value mask
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 105;
				break;
			case 1:
				mask = 97;
				break;
			case 2:
				mask = 56;
				break;
			case 3:
				mask = 74;
				break;
			default:
				mask = 57;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning lets each decoded key share one instance with equal strings elsewhere.
		return new String(chars).intern();
	}

	static {
		// Decoded once at class load. The table needs seven entries because the methods index up
		// to 6.
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[7];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		keys = decoded;
		dataSourceXmlFormat = decode("");
	}

}
