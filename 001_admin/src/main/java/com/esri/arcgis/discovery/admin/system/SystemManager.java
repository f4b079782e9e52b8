package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the site's system settings: deployment configuration, system properties and server directories.
 */
public class SystemManager implements ResourceManager {

	private ConfigStore configStore;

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
		this.configStore = null;
	}

	@Override
	public ConfigStore getConfigStore() {
		return configStore;
	}

	/**
	 * @return the site's deployment configuration, or null if the site has none yet
	 */
	public DeploymentConfig getDeploymentConfig() throws AdminException {
		return configStore.getDeploymentConfig();
	}

	public void setDeploymentConfig(DeploymentConfig config) throws AdminException {
		configStore.putDeploymentConfig(config);
	}

	/**
	 * @return the system properties; empty when none are set
	 */
	public SystemProperties getProperties() throws AdminException {
		SystemProperties props = configStore.getSystemProperties();
		return props == null ? new SystemProperties() : props;
	}

	/**
	 * @return the server directories of the given type; empty when there are none
	 */
	public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException {
		List<ServerDirectory> result = new ArrayList<ServerDirectory>();
		for (ServerDirectory dir : configStore.getAllServerDirectories()) {
			if (dir.getType() == type) {
				result.add(dir);
			}
		}
		return result.toArray(new ServerDirectory[0]);
	}
}
