package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Gives the site's clusters.
 */
public class ClusterManager implements ResourceManager {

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
	 * @return the cluster, or null if the site has none of that name
	 */
	public Cluster getCluster(String clusterName) throws AdminException {
		return configStore.getCluster(clusterName);
	}

	public Cluster[] getAllClusters() throws AdminException {
		return configStore.getAllClusters();
	}
}
