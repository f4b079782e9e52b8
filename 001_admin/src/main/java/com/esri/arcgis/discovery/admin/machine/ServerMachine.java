/*
 * Holds a site machine's name, admin URL, synchronize flag and configured state, and converts it
 * to and from a JSON object. Name and URL are fixed at construction; the flag changes through
 * setSynchronize, while the configured state is set only when read from JSON and is readable only
 * within the package.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A machine registered with the site.
 */
public class ServerMachine {

	static final String KEY_NAME = "machineName";
	static final String KEY_ADMIN_URL = "adminURL";
	static final String KEY_SYNCHRONIZE = "synchronize";
	static final String KEY_CONFIGURED_STATE = "configuredState";

	private final String machineName;
	private final String adminURL;
	private boolean synchronize;
	/**
	 * New machines start as STARTED, and fromJSONString falls back to it when the key is absent.
	 */
	private State configuredState = State.STARTED;

	public ServerMachine(String machineName, String adminURL) {
		this.machineName = machineName;
		this.adminURL = adminURL;
	}

	public String getMachineName() {
		return machineName;
	}

	public String getAdminURL() {
		return adminURL;
	}

	/**
	 * @return true if the machine must bring its local configuration in line with the site
	 */
	public boolean shouldSynchronize() {
		return synchronize;
	}

	public void setSynchronize(boolean synchronize) {
		this.synchronize = synchronize;
	}

	State getConfiguredState() {
		return configuredState;
	}

	public static JSONObject toJSON(ServerMachine machine) {
		JSONObject json = new JSONObject();
		json.put(KEY_NAME, machine.machineName);
		json.put(KEY_ADMIN_URL, machine.adminURL);
		json.put(KEY_SYNCHRONIZE, machine.synchronize);
		json.put(KEY_CONFIGURED_STATE, machine.configuredState.name());
		return json;
	}

	public static ServerMachine fromJSONString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// Only the name is required; a missing adminURL is taken as null.
		ServerMachine machine = new ServerMachine(json.getString(KEY_NAME), json.optString(KEY_ADMIN_URL, null));
		machine.synchronize = json.optBoolean(KEY_SYNCHRONIZE, false);
		// valueOf needs the exact constant name; any other string throws IllegalArgumentException.
		machine.configuredState = State.valueOf(json.optString(KEY_CONFIGURED_STATE, State.STARTED.name()));
		return machine;
	}

	@Override
	public String toString() {
		return machineName;
	}
}
