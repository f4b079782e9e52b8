package com.esri.arcgis.discovery.admin.rediscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.rediscovery.actors.GPJobExecutorSingleton;
import com.esri.arcgis.discovery.admin.rediscovery.actors.RediscoveryAppServer;
import com.esri.arcgis.discovery.admin.rediscovery.util.GPServerHelperWrapper;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The app server as AppServer.getInstance() gives it. Its actor system and top actor names are blanked, and Akka
 * refuses a blank name, so the runtime never starts: these tests show how far each job gets.
 */
public class AppServerRuntimeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RediscoverySite site;

	@Before
	public void createSite() throws Exception {
		site = new RediscoverySite(tmp.newFolder("home"));
	}

	@Test
	public void runtimeStartStopsAtTheBlankActorSystemNameAndStopCleansUp() throws Exception {
		File table = new File(PathFinder.getRuntimeDir(true), EJBRunningTable.TABLE_NAME);
		RediscoverySite.write(table, "");
		AppServer appServer = AppServer.getInstance();
		assertTrue(appServer instanceof RediscoveryAppServer);
		try {
			appServer.start("admin", "secret", 1);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("invalid ActorSystem name"));
		}
		assertFalse(appServer.isStarted("admin", "secret"));
		appServer.stop("admin", "secret", 1);
		assertFalse(table.exists());

		// with no actor to ask, a service's state is "not started"
		site.addService("", "roads", "MapServer", "");
		assertEquals(-1, appServer.isServiceStarted("", "roads", "MapServer", "admin", "secret"));
	}

	@Test
	public void submittedGPJobIsTakenAndMarkedFailedWhileTheRuntimeIsDown() throws Exception {
		File jobs = tmp.newFolder("jobs");
		File registry = tmp.newFolder("registry");
		RediscoverySite.write(new File(site.conn.getConnectionString(), "system/directories/jobregistry.json"),
				ServerDirectory.toJSON(new ServerDirectory("jobregistry", ServerDirectoryType.JOBREGISTRY, registry.getPath(), null)).toString());
		// the GP type and the jobs folder's property name are blanked: the service is of type "" and keeps it under ""
		site.addService("", "buffer", "", "\"maxInstancesPerNode\":1,\"properties\":{\"\":\"" + jobs.getPath() + "\"}");
		GPServerHelperWrapper helper = new GPServerHelperWrapper();
		helper.initialize("buffer", registry.getPath(), jobs.getPath());
		helper.writeJobStatusAndMessage("j1", "buffer", 1, "");
		File submitted = new File(jobs, "buffer/j1");
		RediscoverySite.write(submitted, "");

		GPJobExecutorSingleton.testMode = true;
		GPJobExecutorSingleton executor = new GPJobExecutorSingleton("", "buffer");
		try {
			long until = System.currentTimeMillis() + 20000;
			while (helper.getJobStatus("j1") == 1 && System.currentTimeMillis() < until) {
				Thread.sleep(200);
			}
			assertFalse(submitted.exists());
			assertEquals(5, helper.getJobStatus("j1"));
		} finally {
			executor.shutdown();
			helper.cleanup();
			GPJobExecutorSingleton.testMode = false;
		}
	}
}
