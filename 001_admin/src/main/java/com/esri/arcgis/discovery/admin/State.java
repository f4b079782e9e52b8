/*
 * The lifecycle states reported for services, machines and platform services.
 */
package com.esri.arcgis.discovery.admin;

/**
 * State of a service, machine or platform service.
 */
public enum State {
	STARTING, STARTED, STOPPING, STOPPED, UNKNOWN
}
