// Stand-in for the insights workspace service provider, outside code that cannot be had here.
// It implements the admin's ServiceManagementProvider, so 001_admin compiles this folder with its own sources.
package com.esri.insights;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * initialize does nothing and ignores both stores.
 */
public class WorkspaceServiceProvider implements ServiceManagementProvider {

	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
	}
}
