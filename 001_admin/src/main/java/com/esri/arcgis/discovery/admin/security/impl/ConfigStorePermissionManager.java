/*
 * Removes every permission kept for a resource by handing the request to the config store given at
 * construction. The store's AdminException is turned into the AGSSecurityException that
 * PermissionManager callers expect.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Keeps the permissions given on the site's resources in the site's config store.
 */
public class ConfigStorePermissionManager implements PermissionManager {

	private final ConfigStore store;

	public ConfigStorePermissionManager(ConfigStore store) {
		this.store = store;
	}

	@Override
	public void cleanPermission(Resource resource) throws AGSSecurityException {
		try {
			// The store owns the permission records and nothing is cached here, so a repeated call
			// simply asks the store again.
			store.removePermissions(resource);
		} catch (AdminException e) {
			throw new AGSSecurityException(e);
		}
	}
}
