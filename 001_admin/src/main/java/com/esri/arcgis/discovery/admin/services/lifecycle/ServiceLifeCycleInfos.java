/*
 * Keeps a service's life-cycle events in insertion order and tracks the newest timestamp as
 * lastModified. add removes an existing entry of the same type before inserting the new one.
 * fromJSONString parses each array element through ServiceLifeCycleInfo.fromJSONString and feeds
 * it to add, so a later duplicate type replaces an earlier one. toJSON writes each entry's own
 * JSON plus the last-modified time, which is computed on demand. getLastEditedTimeStamp narrows
 * the maximum to creation, edit and rename events.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.util.ExportUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class ServiceLifeCycleInfos implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ESRI_LIFECYCLE_FILE = "lifecycleinfos.json";

	public static final String LIFECYCLE_INFOS = "lifecycleinfos";

	public static final String LIFECYCLE_LASTMODIFIED = "lastmodified";

	public static boolean checkFlag = false;
	/**
	 * ServiceLifeCycleInfo defines no equals or hashCode, so entries are compared by identity and
	 * the set alone never merges same-type entries; add does that.
	 */
	private Set<ServiceLifeCycleInfo> infos = new LinkedHashSet<>();

	/**
	 * Largest timestamp seen, where 0 means not yet known; getLastModifiedTimeStamp fills it in
	 * from the entries.
	 */
	private long lastModified = 0;

	public Set<ServiceLifeCycleInfo> getInfos() {

		return infos;
	}

	public void setInfos(Set<ServiceLifeCycleInfo> infos) {

		this.infos = infos;
	}

	/**
	 * Null is ignored. The first entry of the same type is removed before the new one is appended,
	 * so a replaced type moves to the end of the iteration order. lastModified only rises: with
	 * 250 stored, adding 100 leaves 250, and adding 300 makes it 300.
	 */
	public void add(ServiceLifeCycleInfo lifeCycleInfo) {
		boolean flag = checkFlag;

		if (lifeCycleInfo == null) {
			return;
		}
		if (this.infos.size() > 0) {
			for (ServiceLifeCycleInfo info : this.infos) {
				if (info == null) {
					if (!flag) {
						continue;
					}
					break;
				}
				if (info.getServiceLifeCycleType() != lifeCycleInfo.getServiceLifeCycleType()) {
					if (!flag) {
						continue;
					}
					break;
				}
				// Breaking right after remove stops the for-each iterator from advancing over a
				// modified set, which would throw ConcurrentModificationException.
				this.infos.remove(info);
				break;
			}
		}

		this.infos.add(lifeCycleInfo);

		long timestamp = lifeCycleInfo.getTimestamp();
		if (timestamp > this.lastModified) {
			this.lastModified = timestamp;
		}
	}

	/**
	 * Returns the first entry of the given type in iteration order, or null when there is none or
	 * the set is empty.
	 */
	public ServiceLifeCycleInfo getInfo(ServiceLifeCycleType lifeCycleType) {
		ServiceLifeCycleInfo lifeCycleInfo = null;

		if (this.infos.size() > 0) {
			for (ServiceLifeCycleInfo info : this.infos) {
				if (info != null && info.getServiceLifeCycleType() == lifeCycleType) {
					lifeCycleInfo = info;
					break;
				}
			}
		}
		return lifeCycleInfo;
	}

	/**
	 * Recomputes only when lastModified is 0 and entries exist, then caches the result in the
	 * field. With entries stamped 40 and 90, the first call and every later call return 90.
	 */
	public long getLastModifiedTimeStamp() {
		boolean flag = checkFlag;
		if ((this.lastModified == 0L) && (this.infos.size() > 0)) {
			for (ServiceLifeCycleInfo info : this.infos) {
				if (info == null) {
					if (!flag) {
						continue;
					}
				} else {
					long timestamp = info.getTimestamp();
					if (timestamp > this.lastModified) {
						this.lastModified = timestamp;
					}
				}
				if (flag) {
					break;
				}
			}
		}
		return lastModified;
	}

	/**
	 * Maximum timestamp among CREATED, EDITED and RENAMED entries, skipping nulls and other types,
	 * or 0 if there are none; for example, CREATED 10, EDITED 40 and UNKNOWN 90 give 40. Unlike
	 * lastModified, the result is not cached.
	 */
	public long getLastEditedTimeStamp() {
		long lasteditedtimestamp = 0L;
		boolean flag = checkFlag;

		for (ServiceLifeCycleInfo info : this.infos) {
			if (info != null) {
				ServiceLifeCycleType typ = info.getServiceLifeCycleType();

				if ((typ.equals(ServiceLifeCycleType.CREATED)) || (typ.equals(ServiceLifeCycleType.EDITED)) || (typ.equals(ServiceLifeCycleType.RENAMED)))
				{
					if (info.getTimestamp() > lasteditedtimestamp) {
						lasteditedtimestamp = info.getTimestamp();
					}
				}
			}
			if (flag) {
				break;
			}
		}

		return lasteditedtimestamp;
	}

	/**
	 * Formats the field directly, without the on-demand recomputation in getLastModifiedTimeStamp,
	 * so an instance still holding 0 formats the epoch.
	 */
	public String getLastModifiedDate() {

		return ExportUtil.getlocalizedDate(new Date(this.lastModified));
	}

	public JSONObject toJSON() {
		boolean flag = checkFlag;
		JSONObject json = new JSONObject();
		JSONArray jsonInfos = new JSONArray();
		for (ServiceLifeCycleInfo info : this.infos) {
			jsonInfos.put(info.toJSON());
			if (flag) {
				SiteManager.siteFlag = !SiteManager.siteFlag;
				break;
			}
		}
		json.put(jsonKeys[0], jsonInfos);

		// Goes through the getter, so a zero lastModified is recomputed from the entries before it
		// is written.
		json.put(jsonKeys[1], getLastModifiedTimeStamp());

		return json;
	}

	/**
	 * Returns an empty instance, never null, for null or empty input.
	 */
	public static ServiceLifeCycleInfos fromJSONString(String jsonServiceLifeCycleInfos) {
		boolean flag = checkFlag;
		ServiceLifeCycleInfos serviceLifeCycleDetails = new ServiceLifeCycleInfos();

		if ((jsonServiceLifeCycleInfos == null) || (jsonServiceLifeCycleInfos.isEmpty())) {
			return serviceLifeCycleDetails;
		}

		JSONObject jsonobj = new JSONObject(jsonServiceLifeCycleInfos);

		if (jsonobj != null) {
			// The stored value is read first, and add then raises it for any newer entry: a stored
			// 100 with entries at 80 and 120 ends at 120.
			serviceLifeCycleDetails.lastModified = jsonobj.optLong(jsonKeys[3]);

			JSONArray jsonarray = jsonobj.optJSONArray(jsonKeys[2]);

			if (jsonarray != null) {
				for (int index = 0; index < jsonarray.length(); index++) {
					ServiceLifeCycleInfo info = ServiceLifeCycleInfo.fromJSONString(jsonarray.optJSONObject(index).toString());
					// Elements whose type is missing or empty come back null and are skipped,
					// while a repeated type replaces the earlier entry through add.
					if (info != null) {
						serviceLifeCycleDetails.add(info);
					}
					if (flag) {
						break;
					}
				}
			}
		}
		return serviceLifeCycleDetails;
	}

	/**
	 * toJSON uses slots 0 and 1, and fromJSONString uses slots 2 and 3.
	 */
	private static final String[] jsonKeys;

	// Decodes the JSON keys used by toJSON and fromJSONString
	static {
		String[] keys = new String[4];
		String[] target = keys;
		int index = 0;
		String encoded = "";
		int step = -1;
		// Step -1 fills slot 0, steps 0 and 1 fill slots 1 and 2, and step 2 fills slot 3 and then
		// publishes the array to jsonKeys.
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
						// character per pass of the inner loop.
						switch (position % 5) {
							case 0:
								mask = 120;
								break;
							case 1:
								mask = 12;
								break;
							case 2:
								mask = 125;
								break;
							case 3:
								mask = 63;
								break;
							default:
								mask = 31;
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
