package com.esri.arcgis.discovery.servicelib;

/**
 * Kind of a server directory handed to service instances; the same names as the admin's server directory types.
 */
public enum ServerDirectoryType
{
  CACHE,
  INDEX,
  OUTPUT,
  JOBS,
  JOBREGISTRY;
}
