/*
 * Exercises the ZooKeeper and Spark platform services of one machine against a server home under
 * target/home, with no site reachable. The ZooKeeper test initializes the service from JSON and
 * starts it until it fails partway. It then checks that status and stop still report STOPPED and
 * removes the base config folder. The Spark test builds the service through the factory and checks
 * that its start, stop and configuration calls create no runtime or pid folders.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ZooKeeper and Spark platform services of this machine, as far as their blanked names let them go.
 */
public class PlatformServicesTest {

	@BeforeClass
	public static void home() {
		// Set once for the class, so every PathFinder lookup in both tests resolves under the same
		// absolute folder, relative to the working directory of the run.
		System.setProperty(PathFinder.HOME_PROPERTY, new File("target/home").getAbsolutePath());
	}

	@Test
	public void zooKeeperStartStopsAtItsBlankFileNamesStatusAndStopFindNoServer() throws Exception {
		// Clears a base config folder left by an earlier run, so the myid check below sees only
		// what this start made; the result is not checked here.
		ZooKeeper.removeZKBaseConfigDir();
		ZooKeeper zk = new ZooKeeper();
		zk.initialize(new JSONObject("{\"\": {}}"));
		// data folder, dynamic config and zoo.cfg have blanked names: all are the local repository folder
		assertEquals(ZooKeeper.baseConfigDir, ZooKeeper.dataDir);
		assertEquals(ZooKeeper.dataDir, ZooKeeper.configFile);
		assertEquals(ZooKeeper.configFile, ZooKeeper.zooCfgFile);
		try {
			zk.start();
			fail();
		} catch (AdminException e) {
			// the data folder and myid are made, then the config can't be written over the folder
			assertTrue(e.getCause() instanceof IOException);
		}
		// Shows that start got as far as writing myid into the data folder before it failed.
		assertTrue(Files.isRegularFile(ZooKeeper.dataDir.resolve("myid")));
		// A failed start leaves nothing running, so status and stop both answer STOPPED instead of
		// throwing.
		assertEquals(State.STOPPED, zk.status());
		assertEquals(State.STOPPED, zk.stop());
		// The removal must report success, which also leaves no folder for the next run.
		assertTrue(ZooKeeper.removeZKBaseConfigDir());
	}

	/**
	 * The 30 s limit ends the test if status or start keeps waiting on a process.
	 */
	@Test(timeout = 30000)
	public void sparkStartsNeitherMasterNorWorkerWithoutTheSiteAndWritesNoConfiguration() throws Exception {
		// id and provider keys are both blanked: the provider is the id, and Spark's provider name is blank
		PlatformService spark = PlatformServiceFactory.getInstance().create(new JSONObject("{\"\": \"\"}"));
		assertEquals(PlatformServiceType.COMPUTE_PLATFORM, spark.getType());
		// the master's config asks the site's config store for the ZooKeeper service; the blanked connection
		// file name leaves this machine without its site
		try {
			SparkConfig.configSparkMaster(false, false);
			fail();
		} catch (InvalidSiteException e) {
			// as expected
		}
		// the process needles are blanked: no master or worker process is ever found, none is launched
		assertEquals(State.STOPPED, spark.status());
		// start returns the resulting state, so a start that launched nothing reports STOPPED.
		assertEquals(State.STOPPED, spark.start());
		// Asked for with false, the same flag that getEtcDir(true) uses elsewhere to create the
		// etc folder; the folder not existing after start shows that no configuration was written.
		assertFalse(new File(PathFinder.getRuntimeDir(false)).exists());
		assertEquals(State.STOPPED, spark.stop());
		// stop leaves no pid folder either, since no process was ever recorded.
		assertFalse(new File(PathFinder.getPidsDir(false)).exists());
	}
}
