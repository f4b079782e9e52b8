/*
 * Holds a pair of State values, configured and real-time, and converts them to and from a JSON
 * object whose key names come from the decoded jsonKeys table. toJSON writes both states, and
 * fromJSONString builds a new Status and sets each state only when its key is found, so a missing
 * key leaves that state null.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

public class Status {
  public static final String REAL_TIME_STATE = "";
  public static final String CONFIGURED_STATE = "";
  private State configuredState = null;
  private State realTimeState = null;
  /**
   * Key names decoded once at class load; toJSON and fromJSONString pick entries by index.
   */
  private static final String[] jsonKeys = {
          decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  public Status() {
  }

  // Strings are stored XOR-encoded with a repeating five-value key.
  private static String decode(String encoded) {
    // Each char is XORed with a key chosen by its position mod 5, so position 7 uses key 108;
    // applying the same pass twice gives back the input.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 7;
          break;
        case 1:
          key = 24;
          break;
        case 2:
          key = 108;
          break;
        case 3:
          key = 87;
          break;
        default:
          key = 106;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning returns the canonical String instance for equal text.
    return new String(chars).intern();
  }

  public State getConfiguredState() {
    return configuredState;
  }

  public void setConfiguredState(State configuredState) {
    this.configuredState = configuredState;
  }

  public State getRealTimeState() {
    return realTimeState;
  }

  public void setRealTimeState(State realTimeState) {
    this.realTimeState = realTimeState;
  }

  /**
   * Status must be non-null because both getters are called on it directly.
   */
  public static JSONObject toJSON(Status status) {
    JSONObject json = new JSONObject();
    json.put(jsonKeys[1], status.getConfiguredState());
    json.put(jsonKeys[0], status.getRealTimeState());

    return json;
  }

  public static Status fromJSONString(String jsonString) {
    JSONObject json = new JSONObject(jsonString);
    Status status = new Status();

    if (json.has(jsonKeys[3])) {
      status.setConfiguredState(State.valueOf(json.getString(jsonKeys[2])));
    }
    if (json.has(jsonKeys[4])) {
      status.setRealTimeState(State.valueOf(json.getString(jsonKeys[5])));
    }

    return status;
  }
}
