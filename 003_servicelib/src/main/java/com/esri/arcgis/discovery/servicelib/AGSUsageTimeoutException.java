/*
 * An AGSException subtype carrying only a message, so callers can catch a usage timeout apart from
 * other service errors.
 */
package com.esri.arcgis.discovery.servicelib;

/**
 * Thrown when a request held a service instance longer than the service's maximum usage time.
 */
public class AGSUsageTimeoutException extends AGSException
{
  private static final long serialVersionUID = 1L;
  
  public AGSUsageTimeoutException(String message)
  {
    super(message);
  }
}
