/*
 * Defines the life cycle a hosted service instance follows: init stores the configuration, start
 * brings the instance up, handleRequest serves it, and uninit then stop take it down, in that
 * order.
 */
package com.esri.arcgis.discovery.admin.rediscovery.service;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.services.Service;

/**
 * One instance of a service, hosted by a server object actor: initialized with the service's configuration,
 * started, given one request at a time, then uninitialized and stopped. Implementations need a public no-argument
 * constructor.
 */
public interface GISService {

	void init(String folderName, String serviceName, String serviceType, Service serviceConfig) throws Exception;

	void start() throws Exception;

	Response handleRequest(Request request) throws Exception;

	void uninit() throws Exception;

	void stop() throws Exception;
}
