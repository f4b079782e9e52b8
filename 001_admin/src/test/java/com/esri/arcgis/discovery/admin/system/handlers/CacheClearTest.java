/*
 * Runs the SOAP and REST cache-clearing calls under a fresh temporary server home and checks how
 * each one fails. The two SOAP calls only log a warning to admin.log in the default log folder,
 * which the test reads back. The REST call throws. The ServerHome rule sets the home property
 * before the test and clears it afterwards.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/**
 * Clearing the SOAP and REST caches of the site's machines. Both reach the machines through SiteManager, whose
 * config store connection file name is blanked (see ConfigStoreFactoryTest), so they stop there: the SOAP
 * clearing logs that the SOAP handler could not be reinitialized, the REST clearing throws.
 */
public class CacheClearTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	@Test
	public void cachesCannotBeClearedWithoutTheSite() throws Exception {
		SoapConfigManager.clearSoapCache();
		SoapConfigManager.clearSoapCacheLocal();
		String log = new String(Files.readAllBytes(new File(PathFinder.getDefaultLogHomeDir(), "admin.log").toPath()), StandardCharsets.UTF_8);
		// split with limit -1 keeps trailing empty pieces, so three pieces means exactly two
		// occurrences of the warning text, e.g. "A<w>B<w>" splits into A, B and an empty tail.
		assertTrue(log.split("WARNING\tadmin\tFAILED_TO_REINITIALIZE_SOAP_HANDLER\n\t" + InvalidSiteException.class.getName(), -1).length == 3);
		try {
			RestConfigManager.clearRestCache("tools", "Buffer", "GPServer");
			fail();
		} catch (InvalidSiteException expected) {
		}
	}
}
