/*
 * Holds the instance counts that one service reports on one machine. The folder, service name and
 * type are fixed when the object is made. The machine name, the availability flag and the counters
 * (max, busy, free, not created, initializing, transactions, total busy time) are set afterwards
 * one by one, so a new object reads zero for each count and false for availability until they are
 * set.
 */
package com.esri.arcgis.discovery.admin.services;

/**
 * Instance statistics of one service on one machine.
 */
public class ServiceStatInfo {

	private final String folderName;
	private final String serviceName;
	private final String type;
	private String machineName;
	private boolean statisticsAvailable;
	private int max;
	private int busy;
	private int free;
	private int notCreated;
	private int initializing;
	private int transactions;
	private int totalBusyTime;

	public ServiceStatInfo(String folderName, String serviceName, String type) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.type = type;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public boolean isStatisticsAvailable() {
		return statisticsAvailable;
	}

	public void setStatisticsAvailable(boolean statisticsAvailable) {
		this.statisticsAvailable = statisticsAvailable;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getBusy() {
		return busy;
	}

	public void setBusy(int busy) {
		this.busy = busy;
	}

	public int getFree() {
		return free;
	}

	public void setFree(int free) {
		this.free = free;
	}

	public void setNotCreated(int notCreated) {
		this.notCreated = notCreated;
	}

	public void setInitializing(int initializing) {
		this.initializing = initializing;
	}

	public void setTransactions(int transactions) {
		this.transactions = transactions;
	}

	public void setTotalBusyTime(int totalBusyTime) {
		this.totalBusyTime = totalBusyTime;
	}
}
