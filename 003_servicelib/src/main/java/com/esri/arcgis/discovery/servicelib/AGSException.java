/*
 * Checked exception for the service interfaces; the cause-only constructor uses the cause's
 * localized message as its own, and toggled is static state shared by all instances.
 */
package com.esri.arcgis.discovery.servicelib;

public class AGSException extends Exception
{
  private static final long serialVersionUID = 1L;
  public static boolean toggled;
  
  public AGSException(String message)
  {
    super(message);
  }
  
  public AGSException(String message, Exception e)
  {
    super(message, e);
  }
  
  public AGSException(Exception e)
  {
    super(e.getLocalizedMessage(), e);
  }
}
