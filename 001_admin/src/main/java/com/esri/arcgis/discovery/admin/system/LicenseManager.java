/*
 * checkLicense first requires a non-blank licence in the system manager's config store, then
 * initializes the engine's licensing with PRODUCT_CODE, turning an IOException into
 * LICENSE_NOT_VALID. The manager passed to the package-private constructor is kept for every later
 * check, and the config store is read anew on each call.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.system.AoInitialize;

import java.io.IOException;

/**
 * Checks the site's licence; the system manager runs the check (LicenseCheckTask) at start and then every
 * CHECK_INTERVAL_MINUTES.
 */
public class LicenseManager {

	/** Minutes between two licence checks. */
	static final long CHECK_INTERVAL_MINUTES = 60;

	/** The product code the engine's licence is initialized for (as the catalog does). */
	private static final int PRODUCT_CODE = 30;

	final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	private final SystemManager manager;

	LicenseManager(SystemManager manager) {
		this.manager = manager;
	}

	/**
	 * Reads the site's licence from the config store and has the engine's licensing accept it.
	 *
	 * @throws AdminException if the site has no licence or it is not valid
	 */
	public void checkLicense() throws AdminException {
		String license = manager.getConfigStore().getLicense();
		// Blank or whitespace-only licences count as missing, so they fail before the engine is
		// touched.
		if (license == null || license.trim().isEmpty()) {
			throw new AdminException(AgsadminLogCode.LICENSE_NOT_FOUND);
		}
		try {
			// A fresh AoInitialize is created on every check rather than kept between runs.
			new AoInitialize().initialize(PRODUCT_CODE);
		} catch (IOException e) {
			throw new AdminException(AgsadminLogCode.LICENSE_NOT_VALID, e);
		}
	}
}
