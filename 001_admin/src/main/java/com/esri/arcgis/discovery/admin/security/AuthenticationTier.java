/*
 * Names the three places where user authentication can take place.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * Which tier authenticates users: the server itself, the web adaptor in front of it, or the portal.
 */
public enum AuthenticationTier {
	GIS_SERVER,
	WEB_ADAPTOR,
	ARCGIS_PORTAL
}
