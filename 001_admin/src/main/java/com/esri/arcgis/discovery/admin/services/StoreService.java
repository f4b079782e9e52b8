package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The management provider for services that the site keeps in its config store alone.
 */
public class StoreService implements ServiceManagementProvider {

	protected ConfigStore configStore = null;
	protected DataspaceManager dataspaceManager = null;

	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
		this.configStore = configStore;
		this.dataspaceManager = dataspaceManager;
	}
}
