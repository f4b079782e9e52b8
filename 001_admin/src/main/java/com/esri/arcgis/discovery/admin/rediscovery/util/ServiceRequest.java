/*
 * Pairs a request with the name of the service meant to answer it; the factories in Message wrap
 * it as a message payload.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;

/**
 * A request for the service with the fully qualified name {@link #fqsn} (blank for the catalog).
 */
public class ServiceRequest {
	public String fqsn;
	public Request request;

	public ServiceRequest(String fqsn, Request request) {
		this.fqsn = fqsn;
		this.request = request;
	}
}
