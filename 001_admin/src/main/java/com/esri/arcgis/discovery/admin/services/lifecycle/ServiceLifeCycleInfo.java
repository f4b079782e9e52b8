/*
 * Holds one service life-cycle event (its type, a user string and a millisecond timestamp) and
 * converts it to and from JSON. toJSON writes the type as its lowercase enum name, and
 * fromJSONString upper-cases it back before ServiceLifeCycleType.valueOf, so the two round-trip.
 * Both methods read their keys from the jsonKeys array, which the static initializer builds once.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.util.ExportUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Date;
import java.util.Locale;

public class ServiceLifeCycleInfo {

	public static final String USER = "";

	public static final String TIMESTAMP = "";

	public static final String LIFECYCLETYPE = "";

	private String user = null;

	/**
	 * Milliseconds since the epoch, as java.util.Date reads it in getDate; until it is set,
	 * getDate formats the epoch instant.
	 */
	private long timestamp = 0;

	/**
	 * Starts as UNKNOWN, so a new instance serializes with a type even if none was set.
	 */
	private ServiceLifeCycleType lifeCycleType = ServiceLifeCycleType.UNKNOWN;

	public String getUser() {

		return user;
	}

	public void setUser(String user) {

		this.user = user;
	}

	public long getTimestamp() {

		return timestamp;
	}

	public String getDate() {

		return ExportUtil.getlocalizedDate(new Date(timestamp));
	}

	public void setTimestamp(long timestamp) {

		this.timestamp = timestamp;
	}

	public ServiceLifeCycleType getServiceLifeCycleType() {

		return lifeCycleType;
	}

	public void setServiceLifeCycleType(ServiceLifeCycleType serviceLifeCycleType) {

		this.lifeCycleType = serviceLifeCycleType;
	}

	public JSONObject toJSON() {
		boolean flag = ServiceLifeCycleInfos.checkFlag;

		JSONObject json = new JSONObject();

		json.put(jsonKeys[1], user);

		json.put(jsonKeys[2], timestamp);

		// Locale.ROOT keeps the lowercasing independent of the default locale, so EDITED becomes
		// "edited" even under a Turkish locale.
		json.put(jsonKeys[0],
				lifeCycleType.name().toLowerCase(Locale.ROOT));

		if (SiteManager.siteFlag) {
			ServiceLifeCycleInfos.checkFlag = !flag;
		}

		return json;
	}

	/**
	 * Returns null for null or empty input, and for input whose type key is missing or empty. A
	 * type that names no ServiceLifeCycleType constant makes valueOf throw
	 * IllegalArgumentException. Missing user or timestamp keys fall back to the opt* defaults.
	 */
	public static ServiceLifeCycleInfo fromJSONString(String jsonServiceLifeCycleInfo) {

		if ((jsonServiceLifeCycleInfo == null) || (jsonServiceLifeCycleInfo.isEmpty())) {
			return null;
		}

		ServiceLifeCycleInfo info = new ServiceLifeCycleInfo();

		JSONObject jsonLifeCycleInfo = new JSONObject(jsonServiceLifeCycleInfo);
		String type = jsonLifeCycleInfo.optString(jsonKeys[4]);

		if (type.isEmpty()) {
			return null;
		}
		if (jsonLifeCycleInfo != null) {
			// Upper-casing reverses the lowercase form that toJSON writes, so "renamed" becomes
			// RENAMED.
			info.setServiceLifeCycleType(ServiceLifeCycleType.valueOf(type.toUpperCase(Locale.ROOT)));

			info.setUser(jsonLifeCycleInfo.optString(jsonKeys[5]));

			info.setTimestamp(jsonLifeCycleInfo.optLong(jsonKeys[3]));

		}

		return info;
	}

	/**
	 * Filled once by the static block below: toJSON reads slots 0 to 2 and fromJSONString reads
	 * slots 3 to 5, so each slot's position must stay fixed.
	 */
	private static final String[] jsonKeys;

	// Decodes the JSON keys used by toJSON and fromJSONString
	static {
		String[] keys = new String[6];
		String[] target = keys;
		int index = 0;
		String encoded = "";
		int step = -1;
		// Each pass of the outer loop turns one string into the next slot. Step -1 fills slot 0,
		// steps 0 to 3 fill slots 1 to 4, and step 4 fills slot 5 and then publishes the array to
		// jsonKeys.
		outer: while (true) {
			int currentStep = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int remaining = length;
			char[] buffer = chars;
			int decoded;
			if (length == 1) {
				decoded = 0;
			} else {
				decoded = 1;
			}
			while (true) {
				if (decoded == 0) {
					char[] work = buffer;
					int slot = position;
					while (true) {
						char ch = work[slot];
						int mask;
						// Each character is XORed with a mask chosen by its position modulo 5, one
						// character per pass, until position reaches the length.
						switch (position % 5) {
							case 0:
								mask = 22;
								break;
							case 1:
								mask = 5;
								break;
							case 2:
								mask = 104;
								break;
							case 3:
								mask = 35;
								break;
							default:
								mask = 34;
								break;
						}
						work[slot] = (char) (ch ^ mask);
						position++;
						if (remaining != 0) {
							break;
						}
						work = buffer;
						slot = remaining;
					}
					decoded = 1;
					continue;
				}
				if (remaining <= position) {
					// intern() makes each key share the JVM's canonical instance of that string.
					String value = new String(buffer).intern();
					switch (currentStep) {
						case 0:
							target[index] = value;
							target = keys;
							index = 2;
							encoded = "";
							step = 1;
							continue outer;
						case 1:
							target[index] = value;
							target = keys;
							index = 3;
							encoded = "";
							step = 2;
							continue outer;
						case 2:
							target[index] = value;
							target = keys;
							index = 4;
							encoded = "";
							step = 3;
							continue outer;
						case 3:
							target[index] = value;
							target = keys;
							index = 5;
							encoded = "";
							step = 4;
							continue outer;
						case 4:
							target[index] = value;
							jsonKeys = keys;
							break outer;
						default:
							target[index] = value;
							target = keys;
							index = 1;
							encoded = "";
							step = 0;
							continue outer;
					}
				}
				decoded = 0;
			}
		}
	}
}
