/*
 * Registers a local machine whose admin URL points to an HTTP server on the loopback address that
 * answers every path with 200. It then runs the upgrade observer's two retry tasks against it. The
 * started task follows whether that server answers and returns false once it is stopped. The
 * URL-alive task returns false in both cases.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;

/** The retry tasks of the upgrade observer: is a machine's admin URL answering, has it reached STARTED. */
public class ServerUpgradeTasksTest {

	@Rule
	public ServerHome home = new ServerHome();

	@Test
	public void tasksFollowTheMachinesAdminServer() throws Exception {
		// The machine manager and its store live in a temporary server home for this test only.
		ConfigStore store = new TestSite(home).store;
		ServerMachineManager machines = new ServerMachineManager();
		machines.initialize(store, null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer admin = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		// Every path gets a 200 with no body, since length -1 means none.
		admin.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		admin.start();
		String url = "http://" + loopback.getHostAddress() + ":" + admin.getAddress().getPort() + "/admin";
		// Registered as the local machine, as the observer's tasks expect to read it from the
		// store.
		machines.registerServerMachine(new ServerMachineConfig("m1", url), true);
		ServerMachine machine = store.getServerMachine("m1");
		ServerUpgradeObserver observer = new ServerUpgradeObserver();
		try {
			// The task asks the manager for the machine's state, which is STARTED while the admin
			// server answers.
			assertTrue(new ServerStartedTask(observer, machines, machine).call());
			// HttpUtil.isURLAlive names the plain-HTTP protocol and the SSL context by blanked strings:
			// every URL, answering or not, counts as not alive
			assertFalse(new AdminUrlAliveTask(observer, machine).call());
		} finally {
			// Stopped in finally so the port is freed even if an assertion fails; the last check
			// then runs against a URL nothing answers.
			admin.stop(0);
		}
		assertFalse(new ServerStartedTask(observer, machines, machine).call());
	}
}
