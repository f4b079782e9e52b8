/*
 * A site platform service is configured from its JSON and reports its id, provider and type. Where
 * it supports them, it can be started and stopped, and it can be asked for its State.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A platform service of the site (the compute platform or the synchronization
 * service) that runs on every machine and is kept in the config store as JSON.
 */
public interface PlatformService {

	void initialize(JSONObject config);

	String getId();

	String getProvider();

	PlatformServiceType getType();

	boolean supportsStart();

	boolean supportsStop();

	State start() throws AdminException;

	State stop() throws AdminException;

	State status() throws AdminException;

	JSONObject toJSON(Object... args);
}
