/*
 * Remote interface for one hosted service: the owning context is attached with setParentContext,
 * init receives the configuration, directories, properties and callback, requests arrive through
 * either handleRequest form, and shutdown ends the service.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public abstract interface Service extends Remote
{
  public abstract void setParentContext(ServerContext contextProxy) throws RemoteException, AGSException;
  
  public abstract void setProductCode(EsriProductCode productCode) throws RemoteException, AGSException;
  
  public abstract void init(ServiceConfigProperties config, List<ServerDirectory> directories, Map<String, String> properties, ServiceCallback callback) throws RemoteException, AGSException;
  
  public abstract String getID() throws RemoteException, AGSException;
  
  public abstract String getStartupErrors() throws RemoteException, AGSException;
  
  /**
   * Object form of request handling; the declared exceptions let callers tell a usage timeout or
   * an activation failure from other errors.
   */
  public abstract Response handleRequest(Request request) throws RemoteException, AGSUsageTimeoutException, AGSException, AGSActivationException;
  
  /**
   * Raw byte form; it declares plain Exception, so callers must handle any checked failure.
   */
  public abstract byte[] handleRequest(byte[] requestBytes) throws Exception;
  
  public abstract void shutdown() throws RemoteException, AGSException;
}
