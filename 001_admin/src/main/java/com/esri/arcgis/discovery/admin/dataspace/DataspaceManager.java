package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The site's dataspace, as the site hands it to the service management providers.
 */
public class DataspaceManager {
}
