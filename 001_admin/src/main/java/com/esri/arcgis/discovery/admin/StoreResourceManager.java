/*
 * A base resource manager that only keeps the ConfigStore it is given: initialize and refresh
 * store it, and cleanup drops it.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * A resource manager that works on the config store the SiteManager hands it, and on nothing else of its own.
 */
public abstract class StoreResourceManager implements ResourceManager {

	protected ConfigStore configStore;

	@Override
	public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
		this.configStore = configStore;
	}

	@Override
	public void refresh(ConfigStore configStore) throws AdminException {
		this.configStore = configStore;
	}

	@Override
	public void cleanup() throws AdminException {
		// After cleanup, getConfigStore returns null until the next initialize or refresh.
		this.configStore = null;
	}

	@Override
	public ConfigStore getConfigStore() {
		return configStore;
	}
}
