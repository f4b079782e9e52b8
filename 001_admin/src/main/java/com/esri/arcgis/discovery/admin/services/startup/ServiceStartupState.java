/*
 * A plain enum of six outcomes, with no data or behaviour of its own.
 */
package com.esri.arcgis.discovery.admin.services.startup;

/**
 * The outcome of starting a service, on one machine or on the whole site.
 */
public enum ServiceStartupState {
	UNKNOWN,
	STARTED,
	STARTED_WITH_ERRORS,
	FAILED,
	TIMEOUT,
	CANCELED
}
