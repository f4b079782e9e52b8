/*
 * Only wraps the nested SITE_MODE enum; FSConfigStore stores the constant's name.
 */
package com.esri.arcgis.discovery.admin.site;

/**
 * Mode of a site: editable, or read-only (configuration changes refused).
 */
public class SiteMode {

	public enum SITE_MODE {
		EDITABLE, READ_ONLY
	}
}
