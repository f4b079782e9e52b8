/*
 * Adapts Catalog to the UtilityObject life cycle: init starts the catalog under a fresh random id,
 * getID reports that id, handleRequest forwards to Catalog, and shutdown runs cleanup.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.Map;
import java.util.UUID;

/**
 * The catalog as a utility object of a server context: created by class name, started by init, given the catalog
 * requests, shut down with its context.
 */
public class RemoteCatalog extends Catalog implements UtilityObject {

	public void init(Map<String, String> properties) throws AGSException {
		try {
			// A new UUID on each init gives each instance its own catalog id; the properties map
			// is not read.
			init(UUID.randomUUID().toString());
		} catch (Exception e) {
			// Any failure is wrapped in AGSException, the only checked exception these methods
			// declare.
			throw new AGSException(e);
		}
	}

	public String getID() {
		return getCatalogID();
	}

	@Override
	public Response handleRequest(Request request) throws AGSException {
		try {
			return super.handleRequest(request);
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	public void shutdown() {
		cleanup();
	}
}
