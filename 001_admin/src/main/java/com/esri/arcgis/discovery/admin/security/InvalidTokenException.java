/*
 * Marks a refused token as its own kind of AGSSecurityException, built from either a message or a
 * cause.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * A token that can not be accepted.
 */
public class InvalidTokenException extends AGSSecurityException {

	private static final long serialVersionUID = 1L;

	public InvalidTokenException(String message) {
		super(message);
	}

	public InvalidTokenException(Throwable cause) {
		super(cause);
	}
}
