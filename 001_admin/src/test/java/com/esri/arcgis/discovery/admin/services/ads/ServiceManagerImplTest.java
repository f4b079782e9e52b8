/*
 * Checks the static catalog helpers on a server home with no site. getInstance fails when it looks
 * up the site, while the type-id and portal-item lookups work on their input alone and answer null
 * or raise StringIndexOutOfBoundsException.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ExceptionUtil;

import org.junit.Rule;
import org.junit.Test;

/**
 * The relational catalog helper. Its string table decodes to blanks (the class loads since its decoder tests for
 * an empty string). Encrypting a catalog's connection secrets and clearing its dependents' REST cache go through
 * getInstance(), which takes the site's config store from SiteManager; the blanked connection file name stops
 * them there. Its lookups by the blanked keys find nothing.
 */
public class ServiceManagerImplTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	@Test
	public void catalogHelpersStopAtTheSiteAndTheBlankedKeys() throws Exception {
		// No site is configured under the temporary server home, so getInstance raises an
		// AdminException whose cause chain holds an InvalidSiteException.
		try {
			ServiceManagerImpl.getInstance();
			fail();
		} catch (AdminException e) {
			assertTrue(ExceptionUtil.contains(e, InvalidSiteException.class));
		}
		// Even a service JSON that carries a typeId under serviceProperties.userProperties yields
		// null.
		assertNull(ServiceManagerImpl.getRelationalTypeId(new JSONObject("{\"serviceProperties\":{\"userProperties\":{\"typeId\":\"pg\"}}}")));
		// An empty path gives null, while the non-empty path below raises instead.
		assertNull(ServiceManagerImpl.getRelationalCatalogPortalItemID(""));
		try {
			ServiceManagerImpl.getRelationalCatalogPortalItemID("maps/catalog.RelationalCatalogServer");
			fail();
		} catch (StringIndexOutOfBoundsException e) {
			// lastIndexOf("") is the name's length
		}
	}
}
