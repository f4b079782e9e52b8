/*
 * A plain enum of four event kinds, UNKNOWN among them, with no data or behaviour.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

/**
 * The kinds of events in a service's life that are recorded in its life cycle history.
 */
public enum ServiceLifeCycleType {
	UNKNOWN,
	CREATED,
	EDITED,
	RENAMED
}
