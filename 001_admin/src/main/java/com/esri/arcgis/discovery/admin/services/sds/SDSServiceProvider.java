/*
 * Keeps one instance, made when the class loads; the private constructor stops other code making
 * more, and initialize is inherited unchanged from StoreService.
 */
package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.services.StoreService;

/**
 * The management provider for SDS services; one for the whole process.
 */
public class SDSServiceProvider extends StoreService {

	private static final SDSServiceProvider instance = new SDSServiceProvider();

	private SDSServiceProvider() {
	}

	public static SDSServiceProvider getInstance() {
		return instance;
	}
}
