/*
 * Remote interface to a server context that hosts objects: it is initialized with a maximum object
 * count, can be enabled or disabled, and creates services, utility objects and config factories on
 * request. Every method crosses RMI and so declares RemoteException; the create methods also
 * declare AGSCapacityException apart from AGSException, letting callers tell a full context from
 * other failures.
 */
package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public abstract interface ServerContext extends Remote
{
  public abstract void init(int maxObjects) throws AGSException, RemoteException;
  
  public abstract void enable(boolean enabled) throws AGSException, RemoteException;
  
  public abstract boolean isEnabled() throws AGSException, RemoteException;
  
  public abstract void setProductCode(EsriProductCode productCode) throws AGSException, RemoteException;
  
  public abstract void setContextID(String contextID) throws AGSException, RemoteException;
  
  public abstract String getContextID() throws AGSException, RemoteException;
  
  public abstract Service createService(ServiceConfigProperties config, List<ServerDirectory> directories, Map<String, String> properties, ServiceCallback callback) throws RemoteException, AGSCapacityException, AGSException;
  
  public abstract UtilityObject createUtilityObject(String objectType, Map<String, String> properties) throws RemoteException, AGSCapacityException, AGSException;
  
  public abstract ConfigFactory createConfigFactory(String folder, String serviceName, String serviceType, String soClsid, List<ServerDirectory> directories, Map<String, String> properties) throws RemoteException, AGSCapacityException, AGSException;
  
  /**
   * Reports its outcome as a boolean instead of throwing AGSCapacityException, unlike the create
   * methods.
   */
  public abstract boolean reserveCapacity() throws AGSException, RemoteException;
  
  public abstract void release() throws AGSException, RemoteException;
  
  public abstract void terminate() throws AGSException, RemoteException;
  
  /**
   * Unlike the other methods, this one and getPID declare no AGSException.
   */
  public abstract void removeObject(String objectId) throws RemoteException;
  
  public abstract String getPID() throws RemoteException;
}
