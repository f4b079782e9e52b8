/*
 * Contract for a provider that runs a group of services. initialize, its one method, hands the
 * provider the site's config store and dataspace manager before it does other work.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Manages the services of one provider on behalf of the site. The ServiceManagementProviderFactory picks
 * the provider for a service and hands it the site's config store and dataspace first.
 */
public interface ServiceManagementProvider {

	void initialize(ConfigStore configStore, DataspaceManager dataspaceManager);
}
