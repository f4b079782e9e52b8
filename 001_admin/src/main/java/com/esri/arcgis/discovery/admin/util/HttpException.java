/*
 * An exception that carries an HTTP status code in a final field beside its message.
 */
package com.esri.arcgis.discovery.admin.util;

/**
 * An error a server answered an HTTP request with, with the code it gave.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public HttpException(String message, int code) {
		super(message);
		this.code = code;
	}
}
