/*
 * Registers machines through a ServerMachineManager that works on a config store in a temporary
 * server home. The tests then read back what registration, renaming and the synchronize flag write
 * to the store and to the local machine configuration. A machine's real-time state follows whether
 * something listens on its admin URL's port. The local machine configuration is held outside the
 * manager, so each test leaves it deleted.
 */
package com.esri.arcgis.discovery.admin.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.ServerHome;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ServerMachineManagerTest {

	/**
	 * Gives each test its own server home, which TestSite builds the config store in.
	 */
	@Rule
	public ServerHome tmp = new ServerHome();

	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

	private ConfigStore store;
	private ServerMachineManager mm;

	@Before
	public void createSite() throws Exception {
		// A new store per test, so machine records never carry over between tests.
		store = new TestSite(tmp).store;
		mm = new ServerMachineManager();
		// The null second argument is accepted; nothing in these tests needs it.
		mm.initialize(store, null);
	}

	@Test
	public void localMachineIsRegisteredAndItsStatusRead() throws Exception {
		// Before any local registration there is no local machine configuration.
		assertNull(ServerMachineConfigurator.getServerMachineConfig());
		// The open socket makes the admin URL's port accept connections, which the real-time state
		// reflects until the block closes it.
		try (ServerSocket admin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "http://" + LOOPBACK + ":" + admin.getLocalPort() + "/admin";
			ServerMachineConfig config = new ServerMachineConfig("m1", url);
			config.setWebServerCertificateAlias("selfsigned");
			// Passing true registers the machine as the local one, which also writes the local
			// machine configuration read on the next line.
			mm.registerServerMachine(config, true);

			assertEquals("m1", ServerMachineConfigurator.getServerMachineConfig().getMachineName());
			assertEquals(url, store.getServerMachine("m1").getAdminURL());
			assertEquals("selfsigned", store.getServerMachineConfig("m1").getWebServerCertificateAlias());
			assertEquals(1, mm.getAllServerMachines().length);
			assertTrue(mm.getAvailableServerMachines().containsKey("m1"));

			Status status = mm.getServerMachineStatus("m1");
			assertEquals(State.STARTED, status.getConfiguredState());
			assertEquals(State.STARTED, status.getRealTimeState());
		}
		// Once the socket is closed the configured state stays, but the real-time state reads
		// STOPPED.
		assertEquals(State.STOPPED, mm.getServerMachineStatus("m1").getRealTimeState());
	}

	@Test
	public void renameAndSynchronizeFlagKeepTheRecordTogether() throws Exception {
		ServerMachineConfig config = new ServerMachineConfig("old", "http://" + LOOPBACK + ":1/admin");
		config.setWebServerCertificateAlias("cert");
		mm.registerServerMachine(config, true);
		// Sets the flag in the store under the machine's name; the last argument is a plain
		// string.
		mm.setSynchronizeFlag(true, "old", "test");
		assertTrue(mm.getServerMachine("old").shouldSynchronize());

		// Renaming moves the whole record: the flag, the certificate alias in the stored config
		// and the local configuration's name all follow to the new name.
		mm.renameServerMachine("old", "new");
		assertNull(mm.getServerMachine("old"));
		assertTrue(mm.getServerMachine("new").shouldSynchronize());
		assertEquals("cert", store.getServerMachineConfig("new").getWebServerCertificateAlias());
		assertEquals("new", ServerMachineConfigurator.getServerMachineConfig().getMachineName());

		mm.setSynchronizeFlag(false, "new", "test");
		assertFalse(mm.getServerMachine("new").shouldSynchronize());
		try {
			mm.getServerMachineStatus("old");
			fail();
		} catch (AdminException e) {
			// An unknown name fails with the code and the name in brackets.
			assertEquals("MACHINE_NOT_REGISTERED [old]", e.getMessage());
		}
		// Deleting the local configuration returns it to the state that the first test's opening
		// assertion expects.
		ServerMachineConfigurator.deleteMachineConfig();
		assertNull(ServerMachineConfigurator.getServerMachineConfig());
	}
}
