package com.esri.arcgis.discovery.servicelib;

public class AGSException extends Exception
{
  private static final long serialVersionUID = 1L;
  public static boolean toggled;
  
  public AGSException(String string)
  {
    super(string);
  }
  
  public AGSException(String string, Exception e)
  {
    super(string, e);
  }
  
  public AGSException(Exception e)
  {
    super(e.getLocalizedMessage(), e);
  }
}
