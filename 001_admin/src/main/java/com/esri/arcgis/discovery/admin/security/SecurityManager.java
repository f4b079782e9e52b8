/*
 * Reads the security configuration from the config store on every call, with no caching.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Answers questions about the site's security settings.
 */
public class SecurityManager {
	private final ConfigStore configStore;

	public SecurityManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/**
	 * @return true if the site is federated with a portal
	 */
	public boolean isFederatedServer() throws AdminException {
		SecurityConfig config = configStore.getSecurityConfig();
		// A site that has no security configuration yet counts as not federated.
		return config != null && config.getServerRole() == ServerRole.FEDERATED_SERVER;
	}
}
