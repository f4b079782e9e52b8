/*
 * Writes a one-member ensemble with ZooKeeperConfig and starts a separate JVM running
 * QuorumPeerMain on the written static file. A live Curator client then checks three things: the
 * ensemble the server reports, the server list reloaded from the rewritten files, and a refused
 * join by a second member that uses a password. Ports come from the OS rather than defaults, so
 * runs do not collide. The finally block releases the shared clients and ends the server process
 * whatever the outcome.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryOneTime;
import org.apache.jute.Record;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.server.quorum.QuorumPeerMain;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * The files ZooKeeperConfig writes, run by a real ZooKeeper server process (from the zookeeper jar, on loopback).
 */
public class ZooKeeperConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void home() {
		// the platform services keep the folders of the home they were loaded under
		System.setProperty(PathFinder.HOME_PROPERTY, new File("target/home").getAbsolutePath());
	}

	/**
	 * Gives the path of the jar or classes folder a class was loaded from, so the child JVM gets
	 * the same builds the test uses.
	 */
	private static String jarOf(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/**
	 * Opens and closes a socket on port 0 to learn a port number the OS reports as free.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The 60 s limit covers launching the child JVM, connecting and the final waitFor.
	 */
	@Test(timeout = 60000)
	public void aRealServerRunsTheWrittenEnsembleButJoiningItNeedsTheBlankedDigestScheme() throws Exception {
		int clientPort = freePort();
		int peerPort = freePort();
		int electionPort = freePort();
		// the port keys of the service's JSON are blanked: free ports are handed in here instead of the defaults
		ZooKeeper owner = new ZooKeeper() {
			@Override
			public int getPeerPort() {
				return peerPort;
			}

			@Override
			public int getLeaderElectionPort() {
				return electionPort;
			}
		};
		owner.initialize(new JSONObject("{\"\": {}}"));
		Path dir = tmp.getRoot().toPath();
		// the server is started on configFile (the static settings), as ZooKeeper starts it
		ZooKeeperConfig config = new ZooKeeperConfig(dir.resolve("zoo.cfg"), dir.resolve("zoo.cfg.dynamic"),
				dir.resolve("data"), clientPort, owner);
		// no site to ask for an ensemble: this machine starts one as its only participant
		config.createZooKeeperProperties();
		String me = AGSIPUtil.getFQLocalHost();
		// As the only participant, this machine gets id 1.
		assertEquals(1, config.getMyID());
		// Worked case: with peer port 40001, election port 40002 and client port 40000, the line
		// is server.1=host:40001:40002:participant;host:40000.
		assertEquals("server.1=" + me + ":" + peerPort + ":" + electionPort + ":participant;" + me + ":" + clientPort,
				config.getMyConfigLine(true));

		// The child classpath holds only the jars of the server main class, of
		// org.apache.jute.Record and of the SLF4J API, joined with the platform's path separator.
		String cp = String.join(File.pathSeparator, jarOf(QuorumPeerMain.class), jarOf(Record.class),
				jarOf(LoggerFactory.class));
		// Uses the same java binary as the test, and sends the merged output to zk.out in the
		// temporary folder so a failed start can be read afterwards.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				QuorumPeerMain.class.getName(), dir.resolve("zoo.cfg").toString()).redirectErrorStream(true)
						.redirectOutput(tmp.newFile("zk.out")).start();
		// Connects to the fully qualified host name written in the config line, not to loopback,
		// with one retry after 500 ms.
		CuratorFramework client = ZooKeeper.cfcFactory.newClient(me + ":" + clientPort, 10000, 5000,
				new RetryOneTime(500), null);
		try {
			client.start();
			// Allows up to 30 s for the child JVM to start and open the client port.
			assertTrue(client.blockUntilConnected(30, TimeUnit.SECONDS));
			List<ZooKeeperMachineInfo> ensemble = config
					.getMachineInfos(new String(client.getConfig().forEnsemble(), StandardCharsets.UTF_8));
			assertEquals(1, ensemble.size());
			assertEquals(me, ensemble.get(0).getMachineName());
			// The machine id is the server number in string form.
			assertEquals("1", ensemble.get(0).getMachineID());
			// the server has rewritten its config files: the ensemble is read again from the newest of them
			config.reloadServers();
			assertEquals(Arrays.asList(me), Arrays.asList(config.getServers()));

			// Moves myid from 1 to 2, so the next config line describes a new member rather than
			// the existing one.
			config.incrementMyid();
			try {
				ZooKeeper.tryToAddToExistingQuorum(client, config.getMyConfigLine(false), "secret");
				fail();
			} catch (KeeperException e) {
				// Either code is accepted, since both mean the reconfiguration was refused for
				// authentication.
				assertTrue(e.code() == KeeperException.Code.AUTHFAILED || e.code() == KeeperException.Code.NOAUTH);
			}
		} finally {
			ZooKeeper.cfcFactory.releaseAllCurators();
			server.destroy();
			// destroy only asks the process to end; waitFor confirms that it exited within 20 s,
			// before the TemporaryFolder rule deletes its files.
			assertTrue(server.waitFor(20, TimeUnit.SECONDS));
		}
	}
}
