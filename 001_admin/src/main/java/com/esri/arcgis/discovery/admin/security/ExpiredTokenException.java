/*
 * Narrows InvalidTokenException so that callers can tell an expired token apart from other refused
 * ones.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * A token whose lifetime is over.
 */
public class ExpiredTokenException extends InvalidTokenException {

	private static final long serialVersionUID = 1L;

	public ExpiredTokenException(String message) {
		super(message);
	}
}
