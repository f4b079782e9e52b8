package com.esri.arcgis.discovery.admin.services.ge;

import com.esri.arcgis.discovery.admin.services.StoreService;

/**
 * The management provider for GeoEnrichment services.
 */
public class GeoEnrichmentServiceManager extends StoreService {
}
