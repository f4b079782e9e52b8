/*
 * A RuntimeException, so it passes through methods without a throws clause; it carries only a
 * message.
 */
package com.esri.arcgis.discovery.servicelib;

/**
 * Thrown when a server context cannot take another object (it is disabled or full).
 * Unchecked: callers rethrow it from blocks that declare no checked exception.
 */
public class AGSCapacityException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  
  public AGSCapacityException(String message)
  {
    super(message);
  }
}
