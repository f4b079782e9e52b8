package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;

/**
 * The caller's side a service instance reports back to; handed to the instance when it is created.
 */
public abstract interface ServiceCallback extends Remote
{
}
