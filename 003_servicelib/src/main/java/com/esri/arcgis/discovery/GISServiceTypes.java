/*
 * The constant names are the exact, case-sensitive text that toString returns and valueOf expects.
 */
package com.esri.arcgis.discovery;

/**
 * Service types the admin treats specially; {@code toString()} is the type name.
 */
public enum GISServiceTypes {
	GeometryServer,
	RelationalCatalogServer,
	FeatureServer
}
