/*
 * A checked exception built from a message, a cause, or a log code plus a cause.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Error of the security part: token service, user and role stores.
 */
public class AGSSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public AGSSecurityException(String message) {
		super(message);
	}

	public AGSSecurityException(Throwable cause) {
		super(cause);
	}

	public AGSSecurityException(LogCode logCode, Throwable cause) {
		// The log code's message becomes the exception's message, and the cause is kept.
		super(logCode.message(), cause);
	}
}
