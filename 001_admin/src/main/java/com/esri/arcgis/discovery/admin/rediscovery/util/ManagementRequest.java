/*
 * Carries a service's folder, name and type, together with the resource the command targets and
 * the event to perform.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

/**
 * A command for one service or for the services manager.
 */
public class ManagementRequest {

	public enum Resource {
		SERVICE,
		SERVICES_MANAGER
	}

	public enum Event {
		START,
		STOP,
		STATS,
		INITIALIZE,
		INITIALIZE_TEST
	}

	public String folderName;
	public String serviceName;
	public String serviceType;
	public Resource resource;
	/**
	 * The fields are public and mutable; receivers read them directly, as there are no accessors.
	 */
	public Event event;

	public ManagementRequest(String folderName, String serviceName, String serviceType, Resource resource, Event event) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.resource = resource;
		this.event = event;
	}
}
