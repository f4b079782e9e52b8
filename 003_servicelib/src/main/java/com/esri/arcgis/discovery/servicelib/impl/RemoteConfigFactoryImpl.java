package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

/**
 * The configuration factory of one service, exported from its server context.
 */
public class RemoteConfigFactoryImpl extends UnicastRemoteObject implements ConfigFactory {

	private static final long serialVersionUID = 1L;

	private String folderName;
	private String serviceName;
	private String serviceType;
	private String cfCLSID;
	private List<ServerDirectory> dirs;
	private Map<String, String> env;

	public RemoteConfigFactoryImpl() throws RemoteException {
		super();
	}

	public void init(String folderName, String serviceName, String serviceType, String cfCLSID,
			List<ServerDirectory> dirs, Map<String, String> env) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.cfCLSID = cfCLSID;
		this.dirs = dirs;
		this.env = env;
	}

	@Override
	public void shutdown() throws RemoteException, AGSException {
		UnicastRemoteObject.unexportObject(this, true);
	}
}
