/*
 * Tenancy of the portal; getPortalMode falls back to SINGLE_TENANT when none is set.
 */
package com.esri.arcgis.discovery.admin.security.portal;

/**
 * Whether the portal serves one organisation or many.
 */
public enum ArcGISPortalMode {
	SINGLE_TENANT,
	MULTI_TENANT
}
