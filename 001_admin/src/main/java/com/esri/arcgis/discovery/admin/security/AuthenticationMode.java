/*
 * Lists the three ways a request can carry its identity.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * How requests prove who sends them.
 */
public enum AuthenticationMode {
	ARCGIS_TOKEN,
	ARCGIS_PORTAL_TOKEN,
	WEB_ADAPTOR_AUTHENTICATION
}
