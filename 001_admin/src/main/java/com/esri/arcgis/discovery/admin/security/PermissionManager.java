package com.esri.arcgis.discovery.admin.security;

/**
 * Keeps the permissions given on the site's resources.
 */
public interface PermissionManager {

	/**
	 * Removes every permission given on the resource (e.g. after the service is gone).
	 */
	void cleanPermission(Resource resource) throws AGSSecurityException;
}
