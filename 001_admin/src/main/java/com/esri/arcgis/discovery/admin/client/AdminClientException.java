/*
 * A checked exception for failed admin API calls; the two-argument constructor keeps the
 * underlying error as the cause.
 */
package com.esri.arcgis.discovery.admin.client;

/**
 * Thrown when a call to another machine's administrative API fails: the machine could not be reached
 * (the cause is then the I/O error) or it answered with an error.
 */
public class AdminClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdminClientException(String message) {
		super(message);
	}

	public AdminClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
