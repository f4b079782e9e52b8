/*
 * The two kinds of platform service: compute platform or synchronization service.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

public enum PlatformServiceType {
	COMPUTE_PLATFORM, SYNCHRONIZATION_SERVICE
}
