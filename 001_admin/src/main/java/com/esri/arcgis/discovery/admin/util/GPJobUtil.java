/*
 * Builds the JSON config that describes a GP service's cloud job store.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;

/**
 * Helpers for the jobs of GP services.
 */
public class GPJobUtil {

	/**
	 * The configuration of a GP service's cloud job store: the store's URI and the service it keeps the jobs of.
	 */
	public static JSONObject processCloudStoreJobDir(String jobDirPath, Service service, Logger logger) {
		// Three keys: jobsDirectory holds the given path, while serviceName and serviceType come
		// from the service.
		JSONObject config = new JSONObject();
		config.put("jobsDirectory", jobDirPath);
		config.put("serviceName", service.getName());
		config.put("serviceType", service.getType());
		return config;
	}
}
