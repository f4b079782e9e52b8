/*
 * An unchecked exception for failed administrative operations, built from a message, a cause, or a
 * log code whose message text becomes the exception's message.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Error of an administrative operation. Unchecked: callers throw it from methods without a throws clause.
 */
public class AdminException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AdminException(String message) {
		super(message);
	}

	public AdminException(Throwable cause) {
		super(cause);
	}

	public AdminException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Only the code's message text is kept; the LogCode itself is not stored on the exception.
	 */
	public AdminException(LogCode logCode) {
		super(logCode.message());
	}

	public AdminException(LogCode logCode, Throwable cause) {
		super(logCode.message(), cause);
	}
}
