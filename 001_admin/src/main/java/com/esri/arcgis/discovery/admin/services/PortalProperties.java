/*
 * A JSON object for portal properties: each constructor lets the JSONObject parent build the
 * content, then writes false under a key only when a check key is absent. Key strings sit in a
 * table that decode fills when the class loads. The constructors and getFirstItemId look up their
 * keys by index in that table.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;

import java.util.Map;

public class PortalProperties extends JSONObject {
  public static final String PORTAL_PROPERTIES = "";
  public static final String IS_HOSTED = "";
  public static final String PORTAL_ITEMS = "";
  public static final String ITEM_ID = "";
  public static final String ITEM_URL = "";
  public static final String ITEM_TYPE = "";

  /**
   * Filled during static initialization, so every entry is decoded before any constructor or
   * getFirstItemId indexes into it. All fifteen indices, 0 to 14, are used below.
   */
  private static final String[] jsonKeys = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /** Reverses the XOR encoding of the stored key strings. */
  private static String decode(String encoded) {
    // Each character is XORed with a key that cycles through five values by position, so applying
    // this twice returns the input; the result is interned.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 109;
          break;
        case 1:
          key = 104;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 59;
          break;
        default:
          key = 68;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public PortalProperties() {
    super();
    if (!has(jsonKeys[12])) {
      put(jsonKeys[11], false);
    }
  }

  public PortalProperties(JSONObject jo, String[] names) throws JSONException {
    super(jo, names);
    if (!has(jsonKeys[9])) {
      put(jsonKeys[10], false);
    }
  }

  public PortalProperties(JSONTokener x) throws JSONException {
    super(x);
    if (!has(jsonKeys[2])) {
      put(jsonKeys[3], false);
    }
  }

  public PortalProperties(Map m) {
    super(m);
    if (!has(jsonKeys[4])) {
      put(jsonKeys[5], false);
    }
  }

  public PortalProperties(Object bean, String[] names) {
    super(bean, names);
    if (!has(jsonKeys[1])) {
      put(jsonKeys[0], false);
    }
  }

  public PortalProperties(String source) throws JSONException {
    // As in the other constructors, a value already parsed from the source is left alone, and
    // false is written only when the check key is missing.
    super(source);
    if (!has(jsonKeys[14])) {
      put(jsonKeys[13], false);
    }
  }

  /**
   * Returns an empty string when the items key is absent or its array is empty; otherwise it reads
   * a string field from the first element only.
   */
  public String getFirstItemId() {
    if (!has(jsonKeys[7])) {
      return "";
    }
    JSONArray items = this.getJSONArray(jsonKeys[8]);
    if (items.length() < 1) {
      return "";
    }
    return items.getJSONObject(0).getString(jsonKeys[6]);
  }

}
