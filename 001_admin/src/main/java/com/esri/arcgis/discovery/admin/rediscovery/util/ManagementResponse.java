/*
 * Pairs a success or failure status with an untyped result whose kind depends on the request it
 * answers.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

/**
 * The outcome of a management request, with its result (statistics, or an instance's idle notice).
 */
public class ManagementResponse {

	public enum ResponseStatus {
		SUCCEEDED,
		FAILED
	}

	public ResponseStatus messageResponseStatus;
	public Object response;

	public ManagementResponse(ResponseStatus messageResponseStatus, Object response) {
		this.messageResponseStatus = messageResponseStatus;
		this.response = response;
	}
}
