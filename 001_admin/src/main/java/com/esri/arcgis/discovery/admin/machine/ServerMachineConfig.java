/*
 * Holds one machine's name, admin URL and optional web server certificate alias, and converts them
 * to and from JSON under the keys below. Name and URL are fixed at construction; only the alias
 * can change.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The configuration of one machine: its name, the URL of its admin service and the certificate its web server uses.
 */
public class ServerMachineConfig {

	static final String KEY_NAME = "machineName";
	static final String KEY_ADMIN_URL = "adminURL";
	static final String KEY_CERT_ALIAS = "webServerCertificateAlias";

	private final String machineName;
	private final String adminURL;
	private String webServerCertificateAlias;

	public ServerMachineConfig(String machineName, String adminURL) {
		this.machineName = machineName;
		this.adminURL = adminURL;
	}

	public String getMachineName() {
		return machineName;
	}

	public String getAdminURL() {
		return adminURL;
	}

	public String getWebServerCertificateAlias() {
		return webServerCertificateAlias;
	}

	public void setWebServerCertificateAlias(String alias) {
		this.webServerCertificateAlias = alias;
	}

	public static JSONObject toJSON(ServerMachineConfig config) {
		JSONObject json = new JSONObject();
		json.put(KEY_NAME, config.machineName);
		json.put(KEY_ADMIN_URL, config.adminURL);
		// The alias key is left out when unset, and fromJSONString maps its absence back to null,
		// so a null alias survives a round trip.
		if (config.webServerCertificateAlias != null) {
			json.put(KEY_CERT_ALIAS, config.webServerCertificateAlias);
		}
		return json;
	}

	public static ServerMachineConfig fromJSONString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// Only machineName is required; a missing admin URL is taken as null.
		ServerMachineConfig config = new ServerMachineConfig(json.getString(KEY_NAME), json.optString(KEY_ADMIN_URL, null));
		config.webServerCertificateAlias = json.optString(KEY_CERT_ALIAS, null);
		return config;
	}
}
