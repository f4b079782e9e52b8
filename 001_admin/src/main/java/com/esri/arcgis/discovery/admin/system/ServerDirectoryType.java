/*
 * The kinds of server directory a site can have.
 */
package com.esri.arcgis.discovery.admin.system;

/**
 * Kinds of the site's server directories.
 */
public enum ServerDirectoryType {
	CACHE, INDEX, OUTPUT, JOBS, JOBREGISTRY
}
