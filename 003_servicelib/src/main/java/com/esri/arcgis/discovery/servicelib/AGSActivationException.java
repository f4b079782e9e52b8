/*
 * Thrown by RemoteServiceImpl for every request; its message is the SO_INSTANCE_NOT_ACTIVATED text
 * naming the service.
 */
package com.esri.arcgis.discovery.servicelib;

/**
 * Thrown when a service instance cannot serve a request because its server object is not active.
 */
public class AGSActivationException extends AGSException
{
  private static final long serialVersionUID = 1L;
  
  public AGSActivationException(String message)
  {
    super(message);
  }
}
