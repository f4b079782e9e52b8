/*
 * Exercises the application server that AppServer.getInstance() returns, against a fresh temporary
 * home and a RediscoverySite. Two tests follow start, stop, service state, request dispatch,
 * deploy and undeploy, and check each failure message or cause and the files that are left behind.
 * A third test writes a geoprocessing job with GPServerHelperWrapper and runs a
 * GPJobExecutorSingleton for the service. It then uses DirJobScanner on the same folder to show
 * that the job file stays until the scanner takes it. Each test rebuilds its site in createSite,
 * so no service added by one test is held in this class's field for the next.
 */
package com.esri.arcgis.discovery.admin.rediscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.GeronimoAppServer;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.rediscovery.actors.GPJobExecutorSingleton;
import com.esri.arcgis.discovery.admin.rediscovery.actors.RediscoveryAppServer;
import com.esri.arcgis.discovery.admin.rediscovery.util.GPServerHelperWrapper;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.gp.DirJobScanner;
import com.esri.arcgis.discovery.util.gp.Job;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;

import javax.naming.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The app server as AppServer.getInstance() gives it. Its actor system and top actor names are blanked, and Akka
 * refuses a blank name, so the runtime never starts: these tests show how far each job gets.
 */
public class AppServerRuntimeTest {

	/**
	 * The rule hands each test a fresh temporary folder, which RediscoverySite and newFolder build
	 * on.
	 */
	@Rule
	public ServerHome tmp = new ServerHome();

	/**
	 * Recreated by createSite before every test.
	 */
	private RediscoverySite site;

	@Before
	public void createSite() throws Exception {
		site = new RediscoverySite(tmp);
	}

	@Test
	public void runtimeStartStopsAtTheBlankActorSystemNameAndStopCleansUp() throws Exception {
		// The running table is written empty first, so the check after stop shows that stop
		// deletes it even though start failed.
		File table = new File(PathFinder.getRuntimeDir(true), EJBRunningTable.TABLE_NAME);
		RediscoverySite.write(table, "");
		// The rest of the test relies on getting the rediscovery implementation, so the type is
		// checked before anything else.
		AppServer appServer = AppServer.getInstance();
		assertTrue(appServer instanceof RediscoveryAppServer);
		try {
			// start must throw before the runtime is up, and the message prefix pins the step
			// where it stopped.
			appServer.start("admin", "secret", 1);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("invalid ActorSystem name"));
		}
		// A failed start leaves the server reported as not started, and stop still runs and
		// removes the running table.
		assertFalse(appServer.isStarted("admin", "secret"));
		appServer.stop("admin", "secret", 1);
		assertFalse(table.exists());

		// with no actor to ask, a service's state is "not started"
		site.addService("", "roads", "MapServer", "");
		// The service has to be added first so that the lookup finds a configuration; the empty
		// folder argument puts it at the site root.
		assertEquals(-1, appServer.isServiceStarted("", "roads", "MapServer", "admin", "secret"));
		// its requests (it names no provider) are sent to the missing top actor
		try {
			// The IllegalArgumentException arrives wrapped, so the check is made on getCause
			// rather than on the thrown exception.
			appServer.handleRequestNoWait("", "roads", "MapServer", new SoapRequest());
			fail();
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void javaEEPartsAreHandedToTheGeronimoAppServerAndWorkOnTheServersFiles() throws Exception {
		// configure records the machine's port, and the EJB provider URL joins each cluster
		// machine with it, so m1 and m2 with 6443 give m1:6443,m2:6443.
		AppServer appServer = AppServer.getInstance();
		appServer.configure(new ServerMachineConfig("m1", "https://m1:6443/server/admin"), "m1", "6443");
		Properties lookup = appServer.getEJBLookupProperties(new Cluster("default", new String[] {"m1", "m2"}), null);
		assertEquals("m1:6443,m2:6443", lookup.getProperty(Context.PROVIDER_URL));

		// createServiceArchive returns zip bytes whose entry names are relative to the folder, so
		// the entry is conf/service.json and not service/conf/service.json.
		File serviceDir = tmp.newFolder("service");
		RediscoverySite.write(new File(serviceDir, "conf/service.json"), "{}");
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(appServer.createServiceArchive(serviceDir.getPath(), null)))) {
			assertEquals("conf/service.json", zip.getNextEntry().getName());
		}

		// the Java EE app server writes the archive; undeploying asks the top actor, which is missing (the runtime never
		// started), then removes the archive all the same
		File archive = new File(PathFinder.getRuntimeDir(true), "deploy/roads.MapServer.jar");
		// A one-byte archive lets the length check prove that this deploy wrote the file.
		new GeronimoAppServer().deployService("", "roads", "MapServer", new ByteArrayInputStream(new byte[] { 1 }), false);
		assertEquals(1, archive.length());
		try {
			// undeployService throws, yet the archive is gone afterwards, so removing the file
			// does not depend on the actor call succeeding.
			appServer.undeployService("", "roads", "MapServer");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unsupported recipient ActorRef type"));
		}
		assertFalse(archive.exists());
	}

	@Test
	public void submittedGPJobWaitsWhileTheExecutorCannotReadItsServiceFromTheSite() throws Exception {
		// Separate job and registry folders keep the scanner below from seeing anything but the
		// submitted job.
		File jobs = tmp.newFolder("jobs");
		File registry = tmp.newFolder("registry");
		// the GP type and the jobs folder's property name are blanked: the service is of type "" and keeps it under ""
		site.addService("", "buffer", "", "\"maxInstancesPerNode\":1,\"properties\":{\"\":\"" + jobs.getPath() + "\"}");
		GPServerHelperWrapper helper = new GPServerHelperWrapper();
		helper.initialize("buffer", registry.getPath(), jobs.getPath());
		// Status 1 is written for j1 so that the later read can show the executor left it
		// unchanged.
		helper.writeJobStatusAndMessage("j1", "buffer", 1, "");
		File submitted = new File(jobs, "buffer/j1");
		// A submitted job is a file named by its id inside the service's subfolder, and its JSON
		// becomes the job's request properties.
		RediscoverySite.write(submitted, "{\"user\":\"ann\"}");

		// the executor reads the service through the local admin, i.e. the site manager, which can't connect
		GPJobExecutorSingleton executor = new GPJobExecutorSingleton("", "buffer");
		try {
			// The two-second pause gives the executor time to act on the job before the file and
			// status are checked.
			Thread.sleep(2000);
			assertTrue(submitted.exists());
			assertEquals(1, helper.getJobStatus("j1"));
		} finally {
			// Shutdown and cleanup run in finally, so a failed assertion leaves no executor
			// running and no helper state behind.
			executor.shutdown();
			helper.cleanup();
		}
		// the job is there to be taken: its file names it and holds its request properties
		LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<Job>();
		DirJobScanner scanner = new DirJobScanner(new File(jobs, "buffer"));
		// With a count of 0 the scanner takes nothing and returns false; with 1 it moves j1 into
		// the queue, deletes its file and returns true.
		assertFalse(scanner.pluckJobsAndPutIntoExecutorQueue(queue, new AtomicInteger(0)));
		assertTrue(scanner.pluckJobsAndPutIntoExecutorQueue(queue, new AtomicInteger(1)));
		assertFalse(submitted.exists());
		assertEquals("j1", queue.peek().getJobID());
		assertEquals("ann", queue.peek().getRequestProperties().getString("user"));
	}
}
