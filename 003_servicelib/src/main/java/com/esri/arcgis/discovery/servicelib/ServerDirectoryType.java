package com.esri.arcgis.discovery.servicelib;

/**
 * Kind of a server directory handed to service instances; no code here names a kind, so it declares none.
 */
public enum ServerDirectoryType
{
}
