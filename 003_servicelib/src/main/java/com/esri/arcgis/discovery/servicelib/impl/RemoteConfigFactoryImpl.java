/*
 * An RMI remote object: UnicastRemoteObject's constructor exports it on an anonymous port as soon
 * as it is built. Callers reach it through a stub until shutdown unexports it.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

/**
 * The configuration factory of one service, exported from its server context. The factory object it would drive
 * (named by the configuration factory CLSID) lives in the native service host, which is not part of this build:
 * it keeps nothing of what init gives it and can only be shut down.
 */
public class RemoteConfigFactoryImpl extends UnicastRemoteObject implements ConfigFactory {

	private static final long serialVersionUID = 1L;

	public RemoteConfigFactoryImpl() throws RemoteException {
		super();
	}

	public void init(String folderName, String serviceName, String serviceType, String cfCLSID,
			List<ServerDirectory> dirs, Map<String, String> env) {
	}

	@Override
	public void shutdown() throws RemoteException, AGSException {
		// A forced unexport (true) drops the object even with calls pending; later calls on the
		// stub fail with a RemoteException.
		UnicastRemoteObject.unexportObject(this, true);
	}
}
