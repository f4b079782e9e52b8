/*
 * Identifies the target of a permission by folder, service name and service type, all three fixed
 * at construction.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * A service (or folder) that permissions are given on.
 */
public class Resource {

	private final String folderName;
	private final String serviceName;
	private final String serviceType;

	public Resource(String folderName, String serviceName, String serviceType) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceType() {
		return serviceType;
	}
}
