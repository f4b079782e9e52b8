/*
 * The contract of the managers SiteManager drives: initialize with the first config store, refresh
 * on reconnection, and cleanup when the machine leaves the site.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * A manager of one kind of site resource, kept on the config store and started by the SiteManager.
 */
public interface ResourceManager {

	void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException;

	void refresh(ConfigStore configStore) throws AdminException;

	void cleanup() throws AdminException;

	ConfigStore getConfigStore();
}
