/*
 * Remote interface whose only call, shutdown, may fail with a RemoteException or an AGSException.
 */
package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A configuration factory of one service, hosted in a server context.
 */
public abstract interface ConfigFactory extends Remote
{
  public abstract void shutdown() throws RemoteException, AGSException;
}
