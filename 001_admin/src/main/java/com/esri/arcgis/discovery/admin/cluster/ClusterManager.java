/*
 * Reads clusters from the configuration store inherited from StoreResourceManager as configStore;
 * it adds no logic of its own and passes AdminException through.
 */
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.StoreResourceManager;

/**
 * Gives the site's clusters.
 */
public class ClusterManager extends StoreResourceManager {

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
