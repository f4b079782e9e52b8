/*
 * Returned by DataItem.registerChild; EXISTS compares paths without regard to case.
 */
package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The outcome of registering a data item in the dataspace.
 */
public enum DataItemRegisterResult {
	SUCCESS,
	EXISTS,
	PARENT_NOT_REGISTERED
}
