/*
 * Wraps one JSON object holding a service's configuration. Getters read with optX and a default,
 * and setters write into the same object. The itemInfo sub-object is created on first access, even
 * by a getter. fromJSONString parses a string, and toJSON hands back a copy made by re-parsing, so
 * edits to that copy never reach the Service; rename in ConfigFactoryProcessorImpl relies on this.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a service as the site keeps it. The values live in one JSON document, the form in which
 * the config store saves the service.
 */
public class Service {

	static final String KEY_NAME = "serviceName";
	static final String KEY_TYPE = "type";
	static final String KEY_DESCRIPTION = "description";
	static final String KEY_PROVIDER = "provider";
	static final String KEY_CLUSTER = "clusterName";
	static final String KEY_CAPABILITIES = "capabilities";
	static final String KEY_DEPRECATED = "isDeprecated";
	static final String KEY_EXTENSIONS = "extensions";
	static final String KEY_MIN_INSTANCES = "minInstancesPerNode";
	static final String KEY_MAX_INSTANCES = "maxInstancesPerNode";
	static final String KEY_MAX_WAIT_TIME = "maxWaitTime";
	static final String KEY_MAX_IDLE_TIME = "maxIdleTime";
	static final String KEY_MAX_USAGE_TIME = "maxUsageTime";
	static final String KEY_CONFIGURED_STATE = "configuredState";
	static final String KEY_PROPERTIES = "properties";
	static final String KEY_MANAGED_SERVICES = "managedServices";
	static final String KEY_ITEM_INFO = "itemInfo";
	static final String KEY_ITEM_DESCRIPTION = "description";
	static final String KEY_ITEM_SUMMARY = "summary";
	static final String KEY_ITEM_TAGS = "tags";
	static final String KEY_ITEM_ACCESS_INFORMATION = "accessInformation";
	static final String KEY_ITEM_THUMBNAIL = "thumbnail";
	static final String KEY_PORTAL_PROPERTIES = "portalProperties";

	/**
	 * The only state: every accessor reads or writes this object.
	 */
	private final JSONObject json;

	/**
	 * Private, so instances come only from fromJSONString.
	 */
	private Service(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return json.optString(KEY_NAME, null);
	}

	public String getType() {
		return json.optString(KEY_TYPE, null);
	}

	/**
	 * @return the provider that runs the service, or "" when none is set
	 */
	public String getProvider() {
		// Unlike the other getters, the default here is "" rather than null, so
		// isNonArcObjectsService can test for emptiness without a null check.
		return json.optString(KEY_PROVIDER, "");
	}

	/**
	 * @return true if a service-management provider, not the native engine, runs the service
	 */
	public boolean isNonArcObjectsService() {
		return !getProvider().isEmpty();
	}

	public String getDescription() {
		return json.optString(KEY_DESCRIPTION, null);
	}

	public void setDescription(String description) {
		json.put(KEY_DESCRIPTION, description);
	}

	public String getClusterName() {
		return json.optString(KEY_CLUSTER, null);
	}

	public void setClusterName(String clusterName) {
		json.put(KEY_CLUSTER, clusterName);
	}

	public String getCapabilities() {
		return json.optString(KEY_CAPABILITIES, null);
	}

	public boolean isDeprecated() {
		return json.optBoolean(KEY_DEPRECATED, false);
	}

	public int getMinInstancesPerNode() {
		// When unset, the minimum defaults to 1 here and the maximum below defaults to 2 instances
		// per node.
		return json.optInt(KEY_MIN_INSTANCES, 1);
	}

	public void setMinInstancesPerNode(int value) {
		json.put(KEY_MIN_INSTANCES, value);
	}

	public int getMaxInstancesPerNode() {
		return json.optInt(KEY_MAX_INSTANCES, 2);
	}

	public void setMaxInstancesPerNode(int value) {
		json.put(KEY_MAX_INSTANCES, value);
	}

	/** @return seconds a request may wait for an instance */
	public int getMaxWaitTime() {
		return json.optInt(KEY_MAX_WAIT_TIME, 60);
	}

	public void setMaxWaitTime(int seconds) {
		json.put(KEY_MAX_WAIT_TIME, seconds);
	}

	/** @return seconds an idle instance is kept */
	public int getMaxIdleTime() {
		return json.optInt(KEY_MAX_IDLE_TIME, 1800);
	}

	public void setMaxIdleTime(int seconds) {
		json.put(KEY_MAX_IDLE_TIME, seconds);
	}

	/** @return seconds a request may use an instance */
	public int getMaxUsageTime() {
		return json.optInt(KEY_MAX_USAGE_TIME, 600);
	}

	public void setMaxUsageTime(int seconds) {
		json.put(KEY_MAX_USAGE_TIME, seconds);
	}

	public State getConfiguredState() {
		// An unset state reads as STOPPED. A stored name that is not a State constant makes
		// valueOf throw IllegalArgumentException.
		return State.valueOf(json.optString(KEY_CONFIGURED_STATE, State.STOPPED.name()));
	}

	public void setConfiguredState(State state) {
		// The state is stored by name, which is the form getConfiguredState parses back.
		json.put(KEY_CONFIGURED_STATE, state.name());
	}

	/**
	 * @return the service's own properties, or null when it has none
	 */
	public JSONObject getJsonProperties() {
		return json.optJSONObject(KEY_PROPERTIES);
	}

	public String getServiceProperty(String name) {
		JSONObject props = getJsonProperties();
		// Returns null both when the service has no properties and when this property is absent.
		return props == null ? null : props.optString(name, null);
	}

	/**
	 * Takes over each property of the existing service that this one does not set.
	 */
	public void mergeServiceProperties(Service existing) {
		// If the existing service has no properties, there is nothing to take, and this service is
		// left as it was.
		JSONObject theirs = existing.getJsonProperties();
		if (theirs == null) {
			return;
		}
		JSONObject mine = getJsonProperties();
		// A service without properties gets an empty object first, so it ends up with a full copy
		// of the existing properties.
		if (mine == null) {
			mine = new JSONObject();
			json.put(KEY_PROPERTIES, mine);
		}
		for (String key : theirs.keySet()) {
			// Keys this service already has win. For example, mine {a:1} and theirs {a:2, b:3}
			// give {a:1, b:3}.
			if (!mine.has(key)) {
				mine.put(key, theirs.get(key));
			}
		}
	}

	public boolean isManagedServiceAvailable() {
		JSONArray managed = getManagedServices();
		// False both for an absent member and for an empty array.
		return managed != null && managed.length() > 0;
	}

	/**
	 * @return the names of the services this one manages, or null
	 */
	public JSONArray getManagedServices() {
		return json.optJSONArray(KEY_MANAGED_SERVICES);
	}

	public String getItemInfoDescription() {
		// Getters also go through itemInfo, so merely reading a value adds an empty itemInfo
		// member to the JSON.
		return itemInfo().optString(KEY_ITEM_DESCRIPTION, null);
	}

	public void setItemInfoDescription(String value) {
		itemInfo().put(KEY_ITEM_DESCRIPTION, value);
	}

	public String getItemInfoSummary() {
		return itemInfo().optString(KEY_ITEM_SUMMARY, null);
	}

	public void setItemInfoSummary(String value) {
		itemInfo().put(KEY_ITEM_SUMMARY, value);
	}

	public List<String> getItemInfoTags() {
		List<String> tags = new ArrayList<String>();
		JSONArray array = itemInfo().optJSONArray(KEY_ITEM_TAGS);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				tags.add(array.getString(i));
			}
		}
		return tags;
	}

	public void setItemInfoTags(List<String> tags) {
		// A null list writes an empty array rather than leaving the member missing, so
		// getItemInfoTags then returns an empty list.
		JSONArray array = new JSONArray();
		if (tags != null) {
			for (String tag : tags) {
				array.put(tag);
			}
		}
		itemInfo().put(KEY_ITEM_TAGS, array);
	}

	public void setItemInfoAccessInformation(String value) {
		itemInfo().put(KEY_ITEM_ACCESS_INFORMATION, value);
	}

	public String getItemInfoThumbnailFile() {
		return itemInfo().optString(KEY_ITEM_THUMBNAIL, null);
	}

	public void setItemInfoThumbnailFile(String value) {
		itemInfo().put(KEY_ITEM_THUMBNAIL, value);
	}

	private JSONObject itemInfo() {
		// Creates and attaches an empty itemInfo object when none exists, so callers never see
		// null.
		JSONObject info = json.optJSONObject(KEY_ITEM_INFO);
		if (info == null) {
			info = new JSONObject();
			json.put(KEY_ITEM_INFO, info);
		}
		return info;
	}

	/**
	 * @return true if the provider runs its services on the runtime of release 11 (its name ends with "11")
	 */
	public static boolean isRuntime11(String provider) {
		// Only the ending of the name is tested: a name such as p11 gives true, while p10 or null
		// gives false.
		return provider != null && provider.endsWith("11");
	}

	/**
	 * @return the service's portal item properties, or null when it has none
	 */
	public PortalProperties getPortalProperties() {
		JSONObject props = json.optJSONObject(KEY_PORTAL_PROPERTIES);
		// Built from the sub-object's text rather than from the object itself.
		return props == null ? null : new PortalProperties(props.toString());
	}

	/**
	 * @return the service's extensions by type
	 */
	public Map<String, Extension> getAllExtensions() throws AdminException {
		// The linked map keeps the array's order. When two extensions share a type, only the later
		// one remains.
		Map<String, Extension> extensions = new LinkedHashMap<String, Extension>();
		JSONArray array = json.optJSONArray(KEY_EXTENSIONS);
		for (int i = 0; array != null && i < array.length(); i++) {
			// Each extension receives the service's type alongside its own JSON.
			Extension extension = new Extension(getType(), array.getJSONObject(i));
			extensions.put(extension.getType(), extension);
		}
		return extensions;
	}

	public static JSONObject toJSON(Service service) {
		// Copies through the text form, so edits to the returned object don't reach the service.
		return new JSONObject(service.json.toString());
	}

	public static Service fromJSONString(String jsonString) {
		return new Service(new JSONObject(jsonString));
	}
}
