/*
 * Holds two static boolean flags shared within the plugins package.
 */
package com.esri.arcgis.discovery.admin.plugins;

/**
 * Flow flags that the plug-ins of this package share; both stay false.
 */
class ProcessMonitor {

	static boolean flowGuard = false;

	static boolean flowFlag = false;
}
