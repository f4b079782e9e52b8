/*
 * A service instance exported over RMI as soon as it is constructed and named by a random UUID.
 * Call order decides behaviour: shutdown removes the instance from its parent only if
 * setParentContext came first, and the startup error names the service only if init has run. Both
 * request entry points fail the same way, with a message built by notActivated.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.AGSActivationException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One service instance, exported from its server context. Its server object (named by the configuration's
 * server object CLSID) lives in the native service host, which is not part of this build: the instance is
 * created and tracked, reports at init that its server object could not be activated, and refuses requests
 * with an AGSActivationException.
 */
public class RemoteServiceImpl extends UnicastRemoteObject implements Service {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed for the object's lifetime. It is the key the parent context removes on shutdown and
	 * the name used in messages before init.
	 */
	private final String id = UUID.randomUUID().toString();
	private ServerContext parentContext = null;
	private ServiceConfigProperties config = null;
	/**
	 * Empty until init, so getStartupErrors called before init reports no error.
	 */
	private String startupErrors = "";

	public RemoteServiceImpl() throws RemoteException {
		super();
	}

	@Override
	public void setParentContext(ServerContext contextProxy) throws RemoteException, AGSException {
		parentContext = contextProxy;
	}

	@Override
	public void setProductCode(EsriProductCode code) throws RemoteException, AGSException {
		Args.checkForNull(code);
	}

	@Override
	public void init(ServiceConfigProperties properties, List<ServerDirectory> directories,
			Map<String, String> environment, ServiceCallback serviceCallback) throws RemoteException, AGSException {
		Args.checkForNull(properties);
		// The configuration must be stored before notActivated runs, or the message would carry
		// the id instead of the service name.
		config = properties;
		startupErrors = notActivated();
	}

	@Override
	public String getID() throws RemoteException, AGSException {
		return id;
	}

	@Override
	public String getStartupErrors() throws RemoteException, AGSException {
		return startupErrors;
	}

	@Override
	public Response handleRequest(Request request) throws RemoteException, AGSActivationException {
		throw new AGSActivationException(notActivated());
	}

	@Override
	public byte[] handleRequest(byte[] requestBytes) throws Exception {
		throw new AGSActivationException(notActivated());
	}

	@Override
	public void shutdown() throws RemoteException, AGSException {
		if (parentContext != null) {
			// The instance leaves its parent before it is unexported; with no parent set this step
			// is skipped.
			parentContext.removeObject(id);
		}
		// Forced unexport, so later calls on the stub fail with a RemoteException.
		UnicastRemoteObject.unexportObject(this, true);
	}

	private String notActivated() {
		if (config == null) {
			// Before init the text is e.g. "SO_INSTANCE_NOT_ACTIVATED [<id>]".
			return ServiceLibLogCode.SO_INSTANCE_NOT_ACTIVATED.params(id).message();
		}
		// After init it carries the fully qualified name built from folder, name and type, plus
		// the server object CLSID, e.g. "SO_INSTANCE_NOT_ACTIVATED [<full name>, <clsid>]".
		return ServiceLibLogCode.SO_INSTANCE_NOT_ACTIVATED.params(ServiceNameBuilder.buildFQServiceName(
				config.getFolder(), config.getServiceName(), config.getServiceType()),
				config.getServerObjectClsid()).message();
	}
}
