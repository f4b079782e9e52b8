/*
 * Holds a cluster's name and machine names, and builds a cluster from JSON with the name under
 * "clusterName" and the machines under "machineNames". The machine array is copied on the way in
 * and on the way out, so a Cluster never changes after it is built.
 */
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A group of the site's machines that run the same services.
 */
public class Cluster {

	private static final String KEY_NAME = "clusterName";
	private static final String KEY_MACHINES = "machineNames";

	private final ClusterInfo clusterInfo;
	private final String[] machines;

	public Cluster(String clusterName, String[] machines) {
		this.clusterInfo = new ClusterInfo(clusterName);
		// A null array becomes empty, so getMachines never returns null, and the copy keeps the
		// caller's later edits out.
		this.machines = machines == null ? new String[0] : machines.clone();
	}

	public ClusterInfo getClusterInfo() {
		return clusterInfo;
	}

	/**
	 * @return the names of the cluster's machines
	 */
	public String[] getMachines() {
		return machines.clone();
	}

	public static Cluster fromJSONString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		JSONArray names = json.optJSONArray(KEY_MACHINES);
		// A missing "machineNames" array gives a cluster with no machines rather than a failure.
		String[] machines = new String[names == null ? 0 : names.length()];
		for (int i = 0; i < machines.length; i++) {
			machines[i] = names.getString(i);
		}
		return new Cluster(json.getString(KEY_NAME), machines);
	}

	/**
	 * The descriptive part of a cluster.
	 */
	public static class ClusterInfo {

		private final String clusterName;

		ClusterInfo(String clusterName) {
			this.clusterName = clusterName;
		}

		public String getClusterName() {
			return clusterName;
		}
	}
}
