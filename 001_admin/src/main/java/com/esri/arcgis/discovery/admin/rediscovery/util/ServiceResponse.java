/*
 * Wraps a Response so it can travel as the payload of a message.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Response;

/**
 * The answer of a service or of the catalog.
 */
public class ServiceResponse {
	public Response response;

	public ServiceResponse(Response response) {
		this.response = response;
	}
}
