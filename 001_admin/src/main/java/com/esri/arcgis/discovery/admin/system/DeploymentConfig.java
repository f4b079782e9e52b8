/*
 * Holds the site's deployment settings and converts them to and from JSON. fromJSONString is the
 * only way to change optimizedClusterEnabled, which otherwise starts true.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * How the site is deployed: the app server flavour its machines run, and whether optimized clusters are on.
 */
public class DeploymentConfig {

	private static final String KEY_APP_SERVER = "appServer";
	private static final String KEY_OPTIMIZED_CLUSTER = "optimizedClusterEnabled";

	private String appServer;
	private boolean optimizedClusterEnabled = true;

	public String getAppServer() {
		return appServer;
	}

	public void setAppServer(String appServer) {
		this.appServer = appServer;
	}

	public boolean optimizedClusterEnabled() {
		return optimizedClusterEnabled;
	}

	public static JSONObject toJSON(DeploymentConfig config) {
		JSONObject json = new JSONObject();
		// A null app server is left out rather than written, so the output then has no appServer
		// key.
		if (config.appServer != null) {
			json.put(KEY_APP_SERVER, config.appServer);
		}
		json.put(KEY_OPTIMIZED_CLUSTER, config.optimizedClusterEnabled);
		return json;
	}

	public static DeploymentConfig fromJSONString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		DeploymentConfig config = new DeploymentConfig();
		config.appServer = json.optString(KEY_APP_SERVER, null);
		// A missing key falls back to true, matching the field's initializer, so a config written
		// by toJSON reads back the same.
		config.optimizedClusterEnabled = json.optBoolean(KEY_OPTIMIZED_CLUSTER, true);
		return config;
	}
}
