/*
 * Remote object driven by string properties and request/response calls. Every method may fail with
 * a RemoteException because calls can cross processes, and all but getID may also raise an
 * AGSException.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * An object created by class name inside a server context (it needs a public no-argument constructor).
 */
public abstract interface UtilityObject extends Remote
{
  public abstract void init(Map<String, String> properties) throws RemoteException, AGSException;
  
  public abstract String getID() throws RemoteException;
  
  public abstract Response handleRequest(Request request) throws RemoteException, AGSException;
  
  public abstract void shutdown() throws RemoteException, AGSException;
}
