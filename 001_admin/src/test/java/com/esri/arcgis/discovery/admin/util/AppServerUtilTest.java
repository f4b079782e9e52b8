/*
 * Checks where the app server flavour is kept. It is kept in the site's deployment config through
 * SystemManager, and in local and config store records through AppServerUtil. The AppServerUtil
 * calls fail with AdminException codes when their files cannot be reached. The ServerHome rule
 * gives each test an empty home, so the first local read finds no etc folder.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;

public class AppServerUtilTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	@Test
	public void flavourIsRecordedInTheSiteDeploymentConfig() throws Exception {
		SystemManager sys = new SystemManager();
		// A TestSite made inside the temporary home supplies the config store the manager works
		// on.
		sys.initialize(new TestSite(tmp).store, null);
		// A new site has no deployment config until one is set.
		assertNull(sys.getDeploymentConfig());
		DeploymentConfig config = new DeploymentConfig();
		config.setAppServer("flavour");
		sys.setDeploymentConfig(config);
		assertEquals("flavour", sys.getDeploymentConfig().getAppServer());
		// True on a config where only the app server was set, so the optimized cluster is on by
		// default.
		assertTrue(sys.getDeploymentConfig().optimizedClusterEnabled());
	}

	/**
	 * Runs a call that must throw AdminException and compares its message with the expected code;
	 * returning normally fails the test. Callable lets methods with and without a result share it.
	 */
	private static void expect(String code, Callable<?> call) throws Exception {
		try {
			call.call();
			fail();
		} catch (AdminException e) {
			assertEquals(code, e.getMessage());
		}
	}

	@Test
	public void blankFileNamesStopRecordingAndReading() throws Exception {
		// no etc folder: nothing recorded locally, the default (blanked) flavour is given
		assertEquals("", AppServerUtil.getAppServerInfoFromLocalMachine());
		// Creating the etc folder turns the local read from the default answer into a failing
		// read.
		PathFinder.getEtcDir(true);
		// the local file name is blanked: its path is the etc folder itself
		expect("FAILED_TO_GET_APP_SERVER", AppServerUtil::getAppServerInfoFromLocalMachine);
		// the connection file name is blanked: the site's config store can't be reached
		expect("FAILED_TO_GET_APP_SERVER", AppServerUtil::getAppServerInfoFromConfigStore);
		// The save methods return nothing, so the lambda returns null to fit Callable.
		expect("FAILED_TO_CONFIGURE_APP_SERVER", () -> {
			AppServerUtil.saveAppServerInfoInConfigStore();
			return null;
		});
		expect("FAILED_TO_CONFIGURE_APP_SERVER", () -> {
			AppServerUtil.saveAppServerInfoLocalMachine();
			return null;
		});
	}
}
