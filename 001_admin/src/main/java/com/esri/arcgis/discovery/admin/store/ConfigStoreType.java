/*
 * FSConfigStore and ServerConfigStore accept only FILESYSTEM and reject the other types with an
 * error.
 */
package com.esri.arcgis.discovery.admin.store;

/**
 * Where a config store lives.
 */
public enum ConfigStoreType {
	FILESYSTEM, AZURE, AMAZON
}
