/*
 * Runs one service instance inside its own high-isolation server context. init only stores the
 * names and the configuration. start builds the service properties, creates the context, reserves
 * capacity and asks the context for the instance, to which handleRequest then passes each request.
 * handleRequest therefore needs start to have run and uninit not yet. uninit and stop each clear
 * their field, so a repeated call does nothing.
 */
package com.esri.arcgis.discovery.admin.rediscovery.service;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A service instance hosted in a server context of its own (a service host): start creates the context and the
 * instance of the service's server object, each request goes to the instance, uninit shuts the instance down and
 * stop releases the context.
 */
public class ArcSOCGISService implements GISService {
	private final Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());
	private String folderName;
	private String serviceName;
	private String serviceType;
	private Service serviceConfig;
	private ServerContext context;
	/**
	 * Written with its full name because the admin package's Service type, which holds the
	 * configuration, is also imported.
	 */
	private com.esri.arcgis.discovery.servicelib.Service instance;

	public void init(String folderName, String serviceName, String serviceType, Service serviceConfig) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.serviceConfig = serviceConfig;
	}

	/**
	 * Creates the instance; its server object class is the one registered for the service's type (blank when the
	 * type is not registered: the instance then reports at init that it cannot activate its server object).
	 */
	public void start() throws Exception {
		// The fully qualified name serves as the context's name and as the only entry of its
		// service list.
		String fqsn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
		ServiceTypeInfo typeInfo = TypeManager.getTypeManager(serviceConfig.getProvider()).getServiceTypeInfo(serviceType);
		String clsid = typeInfo == null ? "" : typeInfo.getTypeCLSID();
		ServiceConfigProperties properties = new ServiceConfigProperties(folderName, serviceName, serviceType, clsid);
		properties.setProvider(serviceConfig.getProvider());
		properties.setServiceCapabilities(serviceConfig.getCapabilities());
		properties.setMaxUsageTime(serviceConfig.getMaxUsageTime());
		// Each key of the JSON properties is resolved through getServiceProperty, so the map holds
		// that method's values rather than the raw JSON values; with no JSON properties the map
		// stays empty.
		Map<String, String> serviceProperties = new HashMap<String, String>();
		if (serviceConfig.getJsonProperties() != null) {
			for (String key : serviceConfig.getJsonProperties().keySet()) {
				serviceProperties.put(key, serviceConfig.getServiceProperty(key));
			}
		}
		properties.setServiceProperties(serviceProperties);
		// High isolation gives this instance a context of its own, named after this one service
		// and listing only it.
		context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, fqsn,
				Collections.singletonList(fqsn));
		context.reserveCapacity();
		// Created with an empty list of server directories and an empty map; the service's own
		// settings travel only in the properties built above.
		instance = context.createService(properties, new ArrayList<ServerDirectory>(), new HashMap<String, String>(), null);
		String startupErrors = instance.getStartupErrors();
		// Startup errors do not stop start: they are only logged at debug level, and the instance
		// is kept.
		if (startupErrors != null && !startupErrors.isEmpty()) {
			logger.debug(startupErrors);
		}
	}

	public Response handleRequest(Request request) throws Exception {
		return instance.handleRequest(request);
	}

	public void uninit() throws Exception {
		// The null check and reset make a second uninit, or one after a failed start, do nothing.
		if (instance != null) {
			instance.shutdown();
			instance = null;
		}
	}

	public void stop() throws Exception {
		// Clearing the field keeps a repeated stop from releasing the context twice.
		if (context != null) {
			context.release();
			context = null;
		}
	}
}
