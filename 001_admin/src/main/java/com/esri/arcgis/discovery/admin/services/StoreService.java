/*
 * Serves as a base that providers with no setup extend unchanged: SDSServiceProvider and
 * GeoEnrichmentServiceManager inherit its empty initialize and add no setup of their own.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The management provider for services that the site keeps in its config store alone: it has nothing of its
 * own to set up.
 */
public class StoreService implements ServiceManagementProvider {

	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
	}
}
