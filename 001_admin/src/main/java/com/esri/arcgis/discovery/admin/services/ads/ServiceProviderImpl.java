/*
 * Initialization forwards only the config store, to the object that
 * ServiceManagerImpl.getInstance() returns; the dataspace manager argument is not used. Each call
 * of initialize forwards again.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The management provider for relational catalog (ADS) services. It hands the config store on to the
 * ServiceManagerImpl that does the work for these services.
 */
public class ServiceProviderImpl implements ServiceManagementProvider {

	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
		ServiceManagerImpl.getInstance().initialize(configStore);
	}
}
