/*
 * Checks PathUtil's log folder layout against a temporary log home: the service folder is created,
 * a null folder puts the service straight under the host folder, and a trailing separator on the
 * home changes nothing.
 */
package com.esri.arcgis.discovery.servicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Log folders of services: under the log home, this host's name, the services folder (its name is blanked,
 * so it adds nothing), the service's folder and the service's name and type (their separator is blanked too).
 */
public class PathUtilTest {
	@Rule
	public TemporaryFolder logs = new TemporaryFolder();

	@Test
	public void serviceLogFolderIsCreatedUnderHost() throws Exception {
		// Expected paths are built from this machine's fully qualified host name.
		File host = new File(logs.getRoot(), AGSIPUtil.getFQLocalHost());
		String dir = PathUtil.getServiceLogDir(logs.getRoot().getPath(), "Maps", "Roads", "MapServer");
		assertTrue(new File(dir).isDirectory());
		// Canonical paths are compared so that differences in separators or relative parts do not
		// fail the test.
		assertEquals(new File(host, "Maps" + File.separator + "RoadsMapServer").getCanonicalPath(),
				new File(dir).getCanonicalPath());

		// A null folder together with a home given with a trailing separator.
		String root = PathUtil.getServiceLogDir(logs.getRoot().getPath() + File.separator, null, "Roads", "MapServer");
		assertEquals(new File(host, "RoadsMapServer").getCanonicalPath(), new File(root).getCanonicalPath());
		assertEquals(PathUtil.getServicesLogDir(logs.getRoot().getPath()),
				PathUtil.getServicesLogDir(logs.getRoot().getPath() + File.separator));
	}
}
