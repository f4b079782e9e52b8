/*
 * An AdminException subtype for a machine without a usable site connection, always built with a
 * message and a cause.
 */
package com.esri.arcgis.discovery.admin;

/**
 * The machine is not connected to a site, or its connection points at no site.
 */
public class InvalidSiteException extends AdminException {

	private static final long serialVersionUID = 1L;

	public InvalidSiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
