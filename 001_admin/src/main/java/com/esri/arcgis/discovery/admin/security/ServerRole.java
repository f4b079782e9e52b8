/*
 * Names the two roles a site can have with respect to a portal.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * Whether the site stands alone or is federated with a portal.
 */
public enum ServerRole {
	STANDALONE_SERVER,
	FEDERATED_SERVER
}
