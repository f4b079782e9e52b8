/*
 * Supplies GenericServerObjectActor with the GP service's configuration, found by folder, name and
 * type, and otherwise keeps all of the base class's behavior unchanged.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;

/**
 * One instance of a GP service's server object in the proxy pool, which takes every request but job execution.
 * It hosts the instance the way a generic server object does: one request at a time, pool counters kept, the
 * idle notice sent to the GP service actor after the service's idle time (on-demand instances only).
 */
public class GPServerObjectProxyActor extends GenericServerObjectActor {

	public GPServerObjectProxyActor(String folderName, String serviceName, String serviceType, ObjectPoolStats poolStats,
			boolean idleTimeoutTimerSet) {
		// The service configuration is looked up when the actor is constructed and is handed to
		// the base class together with the pool statistics and the idle-timer flag.
		super(folderName, serviceName, serviceType, poolStats,
				ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType), idleTimeoutTimerSet);
	}
}
