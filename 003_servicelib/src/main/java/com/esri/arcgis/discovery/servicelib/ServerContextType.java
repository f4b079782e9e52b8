/*
 * ServerContextFactory runs INPROC contexts in the caller's process and every other mode in a
 * child process.
 */
package com.esri.arcgis.discovery.servicelib;

/**
 * How a server context is isolated: one object per process, many objects per process, or in the caller's process.
 */
public enum ServerContextType
{
  HIGH_ISOLATION,
  LOW_ISOLATION,
  INPROC;
}
