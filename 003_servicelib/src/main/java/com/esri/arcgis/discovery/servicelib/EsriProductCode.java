/*
 * toInt returns the ordinal, so SERVER is 0, and reordering the constants changes the numbers.
 */
package com.esri.arcgis.discovery.servicelib;

/**
 * The product a server context and its services run as.
 */
public enum EsriProductCode
{
  SERVER;
  
  public static boolean flowFlag = false;
  
  public int toInt()
  {
    return ordinal();
  }
}
