/*
 * Starts a NodeAgent with chosen observers or plugins on a site built once per class in a
 * temporary folder. Each plug-in's effect is checked through the site's config store, the local
 * machine config and nodeagent.log. The class setup saves the caller's home property, builds the
 * TestSite and a ServerMachineManager on its store, and the class teardown puts the home back.
 * Before each test the registered machines, the local machine config and the log are removed.
 * After each test the agent is stopped and the log service destroyed, so tests never see one
 * another's machines, files or log lines. Log checks poll the file, because plug-ins log from
 * their own threads.
 */
package com.esri.arcgis.discovery.nodeagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.plugins.AutomaticMachineRenameObserver;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the plug-ins, run from the node agent's start on a site made here. The site's config store is
 * made in the home's default folder; the machine cannot connect to it through its connection file, whose
 * name is a blanked string (the connection file path is the etc folder itself).
 */
public class NodeAgentTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Package prefix of the plug-in classes; joined with a simple name, it forms the class names
	 * the settings take.
	 */
	private static final String PLUGINS = "com.esri.arcgis.discovery.admin.plugins.";

	/**
	 * Shared by every test and read statically by RenameOnSite.
	 */
	static ConfigStore store;
	static ServerMachineManager machines;
	/**
	 * The home property from before the site was made; it is restored after the class, or left
	 * alone when it was null.
	 */
	static String home;

	private NodeAgent agent;

	@BeforeClass
	public static void createSite() throws Exception {
		// Read before TestSite is built, so the value restored afterwards is the caller's.
		home = System.getProperty(PathFinder.HOME_PROPERTY);
		store = new TestSite(tmp).store;
		machines = new ServerMachineManager();
		machines.initialize(store, null);
	}

	@AfterClass
	public static void restoreHome() {
		if (home != null)
			System.setProperty(PathFinder.HOME_PROPERTY, home);
	}

	@Before
	public void clean() {
		// Removes machines registered by an earlier test, so each test's registrations start from
		// none.
		for (ServerMachine m : machines.getAllServerMachines())
			store.removeServerMachine(m.getMachineName());
		ServerMachineConfigurator.deleteMachineConfig();
		// Deleting the log lets waitFor match only lines written during this test.
		new File(log()).delete();
	}

	@After
	public void stop() {
		// agent stays null in a test that never starts one, and stop is skipped then.
		if (agent != null)
			agent.stop();
		// Destroys any log service a plug-in or test created, passing the etc folder without
		// creating it.
		LogServiceLoader.destroyLogService(PathFinder.getEtcDir(false));
	}

	/** Starts an agent with the given settings (key, value, key, value, ...). */
	private boolean start(String... keyValues) {
		Properties settings = new Properties();
		// keyValues must have an even length: (observers, X, upgrade, true) gives two settings,
		// while an odd length throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2)
			settings.setProperty(keyValues[i], keyValues[i + 1]);
		agent = new NodeAgent(settings);
		// Returns the agent's own start result; the agent is kept so the teardown can stop it.
		return agent.start();
	}

	private static String log() {
		return new File(PathFinder.getDefaultLogHomeDir(), "nodeagent.log").getPath();
	}

	private static String logText() throws Exception {
		File f = new File(log());
		// A missing log reads as empty text, so callers can poll before the first line is written.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static void waitFor(String text) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 s, then asserts with the whole log as the
		// failure message.
		for (int i = 0; i < 100 && !logText().contains(text); i++)
			Thread.sleep(50);
		assertTrue(logText(), logText().contains(text));
	}

	/** The rename observer with the store reached directly instead of through the connection file. */
	public static class RenameOnSite extends AutomaticMachineRenameObserver {
		@Override
		protected ServerMachine getServerMachine(String name) throws Exception {
			// Looks the name up in the shared store, so the observer works on the site made here.
			return store.getServerMachine(name);
		}

		@Override
		protected ServerMachineManager getServerMachineManager() {
			return machines;
		}
	}

	@Test
	public void shippedSettingsLoadAndRunEveryPlugin() throws Exception {
		// off AWS the observers' failure to reach the site stops the start
		assertFalse(new NodeAgent(NodeAgent.readSettings()).start());
		Properties settings = NodeAgent.readSettings();
		settings.setProperty("isRunningOnAWS", "true");
		agent = new NodeAgent(settings);
		// With isRunningOnAWS the same failures are let through, and start returns true.
		assertTrue(agent.start());
		assertNotNull(LogService.getLogService());
		agent.stop();
		// Stopping the agent removes the log service its start created.
		assertNull(LogService.getLogService());
		String log = logText();
		// Plug-in failure lines end with the step in brackets, e.g. [..., beforeStart]; none
		// ending in load] means every plug-in loaded.
		assertFalse(log, log.contains("load]"));
		assertTrue(log, log.contains("SITE_NOT_READY"));
	}

	@Test
	public void machineIsRenamedWhenTheHostNameChanged() throws Exception {
		// Registered under a name other than this host's, so the observer sees a changed host
		// name.
		machines.registerServerMachine(new ServerMachineConfig("renamed-away", "http://localhost:1/admin"), true);
		start("observers", RenameOnSite.class.getName());
		String host = IPUtil.getFQLocalHost();
		assertNull(store.getServerMachine("renamed-away"));
		// The old entry is gone and the machine exists under the local host name, in the store and
		// in the local machine config alike.
		assertNotNull(store.getServerMachine(host));
		assertEquals(host, ServerMachineConfigurator.getServerMachineConfig().getMachineName());
		// The warning carries the old name and then the new one.
		waitFor("WARNING\tnodeagent\tMACHINE_NAME_CHANGED [renamed-away, " + host + "]");
	}

	@Test
	public void registrationCannotBeVerifiedWithoutTheConnectionFile() throws Exception {
		machines.registerServerMachine(new ServerMachineConfig("m1", "http://localhost:1/admin"), true);
		// A comma-separated list; both observers run their beforeStart step.
		String observers = PLUGINS + "VerifyMachineRegistrationObserver," + PLUGINS + "AutomaticMachineRenameObserver";
		// Without AWS, the observers' beforeStart failures make start return false.
		assertFalse(start("observers", observers));
		waitFor("PLUGIN_FAILED [" + PLUGINS + "VerifyMachineRegistrationObserver, beforeStart]");
		waitFor("PLUGIN_FAILED [" + PLUGINS + "AutomaticMachineRenameObserver, beforeStart]");
		// A start that fails at beforeStart never tries the app server.
		assertFalse(logText(), logText().contains("APP_SERVER_FAILED"));

		// on AWS the failure is let pass, the machine stays joined and the app server's start is tried
		new File(log()).delete();
		assertTrue(start("observers", observers, "isRunningOnAWS", "true"));
		assertFalse(logText().contains("PLUGIN_FAILED"));
		assertTrue(ConfigStoreFactory.isConnected());
		assertNotNull(store.getServerMachine("m1"));
		waitFor("APP_SERVER_FAILED [initializeAllServices]");
	}

	@Test
	public void logServiceIsCreatedConfiguredAndDestroyed() throws Exception {
		start("observers", PLUGINS + "LogServiceObserver", "upgrade", "true");
		LogConfig config = LogService.getLogService().getConfig();
		// The level comes from the config the observer set up, and the error reports folder for
		// this host exists.
		assertEquals(Level.WARNING, config.getLogLevel());
		assertTrue(new File(config.getErrorReportsDirOnMachine(IPUtil.getFQLocalHost())).isDirectory());
		agent.stop();
		assertNull(LogService.getLogService());
	}

	@Test
	public void upgradeStepOneStopsAtTheSiteConnection() throws Exception {
		start("observers", PLUGINS + "ServerUpgradeObserver", "upgrade", "true");
		// The severe line nests the step's failure code inside the upgrade message.
		waitFor("SEVERE\tnodeagent\tUPGRADE_STEP_1_OF_2 [UPGRADE_1_OF_2_FAILED CONNECTION_FILE_MISSING]");
		waitFor("PLUGIN_FAILED [" + PLUGINS + "ServerUpgradeObserver, upgrade]");
		// No admin operation context is left behind after the failed step.
		assertFalse(AdminOperationContextManager.contextExists());
	}

	@Test
	public void unregisteredDriverFilesAreDeletedAfterStop() throws Exception {
		File drivers = new File(PathFinder.getUnregisteredDriverFileName());
		drivers.getParentFile().mkdirs();
		File a = tmp.newFile(), b = tmp.newFile();
		// Two temporary files listed one per line, each ending in a newline.
		Files.write(drivers.toPath(), (a.getPath() + "\n" + b.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
		start("observers", PLUGINS + "RelationalDatastoreObserver");
		// Both are still present while the agent runs, so deletion waits for stop.
		assertTrue(a.exists() && drivers.exists());
		agent.stop();
		// After stop, both listed files and the list itself are gone.
		assertFalse(a.exists() || b.exists() || drivers.exists());
	}

	@Test
	public void synchronizerAsksNothingWhileTheSiteCannotBeRead() throws Exception {
		// A loopback listener serves as the machine's admin URL, so any synchronize request would
		// show up as an accepted connection.
		try (ServerSocket admin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String host = IPUtil.getFQLocalHost();
			machines.registerServerMachine(new ServerMachineConfig(host,
					"http://" + admin.getInetAddress().getHostAddress() + ":" + admin.getLocalPort() + "/admin"), true);
			// Marks the machine as needing synchronization, so only the unreadable site can keep
			// the synchronizer from calling.
			machines.setSynchronizeFlag(true, host, "test");
			// the interval's property key is a blanked string: "<class name>." names it
			java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
			// The interval is given as 0 under that key.
			start("plugins", PLUGINS + "ConfigSynchronizer", PLUGINS + "ConfigSynchronizer.", "0");
			Thread sync = null;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().endsWith("ConfigSynchronizer$SyncThread") && !before.contains(t))
					sync = t;
			// Daemon, so a thread left running cannot keep the JVM alive; if no new SyncThread was
			// found, sync is null and this line throws.
			assertTrue(sync.isDaemon());
			// With a 500 ms accept wait, a timeout means no connection was made.
			admin.setSoTimeout(500);
			try {
				admin.accept().close();
				throw new AssertionError("synchronize request while the site is not ready");
			} catch (java.net.SocketTimeoutException e) {
				// no request
			}
			agent.stop();
			// The thread must end within 5 s of the agent stopping.
			sync.join(5000);
			assertFalse(sync.isAlive());
			// The flag is still set, since no synchronization took place.
			assertTrue(store.getServerMachine(host).shouldSynchronize());
		}
	}

	@Test
	public void instanceMonitorRecordsNothingWhileTheSiteCannotBeRead() throws Exception {
		machines.registerServerMachine(new ServerMachineConfig(IPUtil.getFQLocalHost(), "http://localhost:1/admin"), true);
		start("plugins", PLUGINS + "ServiceInstanceMonitor");
		// Gives the monitor 300 ms to write anything before the stats folder is checked.
		Thread.sleep(300);
		String[] stats = new File(PathFinder.getDefaultStatsDir()).list((dir, name) -> name.endsWith(".stat"));
		// A missing stats folder lists as null, which passes like an empty one.
		assertTrue(stats == null || stats.length == 0);
	}

	@Test
	public void ulimitMonitorReportsWhatItsCommandsGive() throws Exception {
		// The test makes its own log service at VERBOSE for machine m1, so the monitor's verbose
		// line reaches nodeagent.log.
		LogServiceLoader.createLogService(new LogConfig(PathFinder.getDefaultLogHomeDir(), Level.VERBOSE, null), null,
				PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir(), "m1", LogServiceType.SERVER);
		start("plugins", PLUGINS + "UlimitMonitor");
		// the commands are blanked strings: none runs, so limit and count are both 0
		waitFor("VERBOSE\tnodeagent\tFILE_HANDLES_USED [0, 0]");
		// With both counts at 0, the too-many-open-files warning is never logged.
		assertFalse(logText().contains("TOO_MANY_OPEN_FILES"));
	}
}
