/*
 * Sends one cache-clear request to each site machine through the admin client, using a single
 * admin token generated once for all the calls.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;

/**
 * Keeps the REST handlers of the site's machines in line with the services' configuration.
 */
public class RestConfigManager {

	/**
	 * Has every machine of the site drop what its REST handler keeps cached for a service (the service's name
	 * or its cache key).
	 */
	public static void clearRestCache(String folderName, String serviceName, String serviceType) throws Exception {
		SiteManager site = SiteManager.getInstance();
		String token = AdminTokenUtil.generateAdminToken(site.getConfigStore());
		// Machines are called one after another; an exception from one machine ends the loop, so
		// the machines after it are not asked.
		for (ServerMachine machine : site.getServerMachineManager().getAllServerMachines()) {
			new AdminClient(machine.getAdminURL(), token).clearRestCacheLocal(folderName, serviceName, serviceType);
		}
	}
}
