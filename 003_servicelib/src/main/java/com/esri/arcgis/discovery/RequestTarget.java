/*
 * Enum whose single target is SERVER_OBJECT.
 */
package com.esri.arcgis.discovery;

/**
 * What a request is addressed to.
 */
public enum RequestTarget {
	SERVER_OBJECT
}
