/*
 * A pair of host name and ensemble server id, both kept as text exactly as parsed from a server
 * line of a ZooKeeper config.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

/**
 * A server of the ZooKeeper ensemble: the machine it runs on and its server
 * id in the ensemble config.
 */
public class ZooKeeperMachineInfo {
	private final String machineName;
	private final String machineID;

	public ZooKeeperMachineInfo(String machineName, String machineID) {
		this.machineName = machineName;
		this.machineID = machineID;
	}

	public String getMachineName() {
		return machineName;
	}

	public String getMachineID() {
		return machineID;
	}
}
