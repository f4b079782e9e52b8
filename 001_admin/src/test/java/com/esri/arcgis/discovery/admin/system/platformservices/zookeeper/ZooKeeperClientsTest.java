/*
 * Runs the Curator client factory, the ensemble connection listener and the cluster recovery task
 * against an in-process ZooKeeper server, backed by a fresh temporary folder for each test. Each
 * server listens on an OS-chosen loopback port, and the connect string built from it is what every
 * client is pointed at. Clients made through ZooKeeper.cfcFactory are shared static state. The
 * teardown therefore releases them before shutting the server down, otherwise a later test would
 * find clients left over from this one.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceFactory;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.system.platformservices.Spark;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Curator clients of the platform services against a real ZooKeeper server (in this JVM, on loopback).
 */
public class ZooKeeperClientsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs once before any test, because platform-service classes resolve their folders from the
	 * home in force when they load.
	 */
	@BeforeClass
	public static void home() {
		// the platform services keep the folders of the home they were loaded under
		System.setProperty(PathFinder.HOME_PROPERTY, new File("target/home").getAbsolutePath());
	}

	/**
	 * Replaced in every startServer and shut down in stopServer, so no test sees another test's
	 * data.
	 */
	private ServerCnxnFactory server;
	private String connectString;

	@Before
	public void startServer() throws Exception {
		File dir = tmp.newFolder("zk");
		// Port 0 lets the OS pick a free port, and 10 caps the number of client connections.
		server = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		// Snapshots and transaction logs share the one folder; 2000 is the tick time in
		// milliseconds.
		server.startup(new ZooKeeperServer(dir, dir, 2000));
		// Uses the same loopback address the server was bound to, so the clients reach it
		// directly.
		connectString = InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort();
	}

	@After
	public void stopServer() {
		// Released first, so the clients' sessions end while the server is still up.
		ZooKeeper.cfcFactory.releaseAllCurators();
		server.shutdown();
	}

	@Test
	public void clientsAreTrackedUntilClosedAndThePasswordSchemeIsBlank() throws Exception {
		CuratorClientFactory factory = new CuratorClientFactory();
		// The last argument is null for the plain client and a password for the secured one; the
		// remaining arguments follow Curator's own newClient order.
		CuratorFramework plain = factory.newClient(connectString, 5000, 3000, new RetryOneTime(100), null);
		CuratorFramework secured = factory.newClient(connectString, 5000, 3000, new RetryOneTime(100), "secret");
		// The factory counts each client as soon as it is made, before it is started.
		assertEquals(2, factory.clients.size());

		plain.start();
		assertTrue(plain.blockUntilConnected(10, TimeUnit.SECONDS));
		// The /zookeeper node exists on every ZooKeeper server, so a non-null stat proves that a
		// working session was opened.
		assertNotNull(plain.checkExists().forPath("/zookeeper"));
		plain.close();
		// Closing a client removes it from the factory's map, so the count drops from 2 to 1.
		assertEquals(1, factory.clients.size());

		// the digest scheme and user prefix are blanked: the server knows no scheme "" and ends the session
		secured.start();
		try {
			secured.checkExists().forPath("/zookeeper");
			// An AssertionError is not a KeeperException, so it passes the catch below and fails
			// the test.
			throw new AssertionError("authenticated with a blank scheme");
		} catch (KeeperException expected) {
			assertEquals(KeeperException.Code.AUTHFAILED, expected.code());
		}
		// Stops every client still tracked, including the secured one the test never closed, and
		// empties the map.
		factory.releaseAllCurators();
		assertEquals(CuratorFrameworkState.STOPPED, secured.getState());
		assertTrue(factory.clients.isEmpty());
	}

	@Test
	public void monitoringConnectsToTheOtherMembersAndStopsAtTheBlankHostPortSeparator() throws Exception {
		// Both members in the dynamic file get this running server's port as their client port.
		int port = server.getLocalPort();
		String me = AGSIPUtil.getFQLocalHost();
		File configFile = new File(tmp.newFolder("cfg"), "zoo.cfg.dynamic");
		Files.write(configFile.toPath(), Arrays.asList("server.1=" + me + ":2182:2190:participant;" + me + ":" + port,
				"server.2=127.0.0.2:2182:2190:participant;127.0.0.2:" + port));
		// The arguments are the config file, the dynamic file, the data folder and the client
		// port; the one file is passed as both config files, and no owning service is given.
		ZooKeeperConfig config = new ZooKeeperConfig(configFile.toPath(), configFile.toPath(), tmp.getRoot().toPath(),
				port, null);
		// getServers lists the hosts in the order of their lines in the file.
		assertEquals(Arrays.asList(me, "127.0.0.2"), Arrays.asList(config.getServers()));

		// Made through the shared factory, so that the listener's own clients end up in the same
		// map the loop below searches.
		CuratorFramework local = ZooKeeper.cfcFactory.newClient(connectString, 5000, 3000, new RetryOneTime(100), null);
		local.start();
		ZooKeeperConnectionsListener listener = new ZooKeeperConnectionsListener(config);
		// startMonitoring blocks, so it runs on its own thread and the test waits for it with a
		// bounded join.
		Thread monitor = new Thread(() -> listener.startMonitoring(local, "zk"));
		monitor.start();
		// the local ensemble config is read through me + "" + port, a host no resolver knows: each read gives up
		// after its connect wait, without being interrupted
		monitor.join(20000);
		// A thread still alive after 20 s would mean the monitor hung instead of giving up on each
		// read.
		assertFalse(monitor.isAlive());

		CuratorFramework member = null;
		// Finds the client the listener opened for the other member by its connection-string
		// prefix, skipping the test's own client.
		for (Object c : ZooKeeper.cfcFactory.clients.values()) {
			CuratorFramework client = (CuratorFramework) c;
			if (client != local && client.getZookeeperClient().getCurrentConnectionString().startsWith("127.0.0.2")) {
				member = client;
			}
		}
		assertNotNull(member);
		assertEquals("127.0.0.2" + port, member.getZookeeperClient().getCurrentConnectionString());
		assertEquals(CuratorFrameworkState.STARTED, member.getState());

		// Stopping the monitor closes the member clients it opened, as the STOPPED state shows.
		listener.stopMonitoring();
		assertEquals(CuratorFrameworkState.STOPPED, member.getState());
	}

	@Test
	public void clusterRecoveryWaitsTheDefaultMinutesAfterTheStopThenAsksTheSiteToStartSpark() throws Exception {
		PlatformServicesManager psManager = PlatformServicesManager.getInstance();
		// The manager is a singleton; initializing it with the site manager gives the task the
		// route its start request takes.
		psManager.initialize(null, SiteManager.getInstance());
		PlatformService spark = PlatformServiceFactory.getInstance().create(new JSONObject("{\"\": \"\"}"));
		Calendar stopped = Calendar.getInstance();
		stopped.add(Calendar.MINUTE, -Spark.DEFAULT_SLEEP_TIME);
		// With a default of N minutes, the stop lies N minutes minus 1 s in the past; for N = 5 it
		// is 4:59 ago, so about 1 s of waiting remains.
		stopped.add(Calendar.SECOND, 1);
		long start = System.currentTimeMillis();
		// the delay's keys are blanked (default minutes); the site the start goes through can't be reached,
		// which the task logs and ends on
		new ClusterRecoveryTask(null, spark, stopped, psManager).run();
		long waited = System.currentTimeMillis() - start;
		// Over 500 ms shows that the remaining wait was kept; under 10 s shows that no full
		// default period was waited.
		assertTrue(waited > 500 && waited < 10000);
	}
}
