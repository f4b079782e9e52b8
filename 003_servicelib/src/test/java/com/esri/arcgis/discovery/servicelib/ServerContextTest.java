/*
 * Creates server contexts of each isolation type through ServerContextFactory and checks utility
 * object creation, reservations against the maximum, disabling, refusal of a second init or name,
 * and the end of the host process. Every context made through create is cleaned up after its test;
 * the termination test makes its own and ends it itself. The temporary home is shared by the whole
 * class, so pid files and configuration files land there.
 */
package com.esri.arcgis.discovery.servicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.impl.RemoteServerContext;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.TempHome;

import java.io.File;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathExpressionException;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Server contexts as the catalog actor and the .NET user store use them: made by ServerContextFactory, INPROC in
 * this process, the others each in a service host process of its own. After its test an INPROC context is
 * unexported and any other terminated (its process ends 5 s later).
 */
public class ServerContextTest {
	@ClassRule
	public static TempHome home = new TempHome();
	/**
	 * Contexts made by the current test, kept for the cleanup in unexport.
	 */
	private final List<ServerContext> contexts = new ArrayList<ServerContext>();

	/** A utility object created by class name in the context: answers with the "reply" property it was given. */
	public static class EchoUtility implements UtilityObject {
		/**
		 * Static so calls on any instance are counted; tests read it before acting and compare the
		 * difference, as earlier tests may have raised it.
		 */
		static int shutdowns = 0;
		private String reply;

		public void init(Map<String, String> props) {
			// A null map gives a null reply.
			reply = props == null ? null : props.get("reply");
		}

		public String getID() {
			return String.valueOf(hashCode());
		}

		public Response handleRequest(Request request) {
			Response resp = new Response();
			// The reply travels back as the exception's message, which is what the tests read.
			resp.setException(new Exception(reply));
			return resp;
		}

		public void shutdown() {
			shutdowns++;
		}
	}

	@After
	public void unexport() throws Exception {
		for (ServerContext ctx : contexts) {
			if (ctx instanceof RemoteServerContext) {
				// Unexported forcibly, even while calls are in progress; any other context is
				// terminated instead.
				UnicastRemoteObject.unexportObject(ctx, true);
			} else {
				ctx.terminate();
			}
		}
	}

	/**
	 * Goes through the factory with the SERVER product code and registers the context for cleanup.
	 */
	private ServerContext create(ServerContextType type, int max, String name) throws Exception {
		ServerContext ctx = ServerContextFactory.createContext(type, max, EsriProductCode.SERVER, name, null);
		contexts.add(ctx);
		return ctx;
	}

	@Test
	public void utilityObjectInContextHandlesRequest() throws Exception {
		ServerContext ctx = create(ServerContextType.INPROC, 8, "catalog");
		assertEquals("catalog", ctx.getContextID());
		// Making the context writes a pid file named after this process's ID.
		assertTrue(new File(PathFinder.getPidsDir(false), ProcessUtil.getProcessID() + ".pid").isFile());

		UtilityObject uo = ctx.createUtilityObject(EchoUtility.class.getName(),
				Collections.singletonMap("reply", "pong"));
		assertEquals("pong", uo.handleRequest(new Request()).getException().getMessage());

		// releasing the last reservation shuts the context's objects down (the catalog actor's stop)
		int before = EchoUtility.shutdowns;
		ctx.release();
		assertEquals(before + 1, EchoUtility.shutdowns);
	}

	@Test
	public void terminateEndsTheServiceHostProcessNotThisOne() throws Exception {
		// Not made through create, so the test ends the context itself.
		ServerContext ctx = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1,
				EsriProductCode.SERVER, "host", null);
		// The context reports the host's process ID as a string; of() is empty when no such
		// process runs, and get() then throws.
		ProcessHandle host = ProcessHandle.of(Long.parseLong(ctx.getPID())).get();
		// The host must be a process other than the test's.
		assertNotEquals(ProcessHandle.current().pid(), host.pid());
		UtilityObject uo = ctx.createUtilityObject(EchoUtility.class.getName(),
				Collections.singletonMap("reply", "pong"));
		assertEquals("pong", uo.handleRequest(new Request()).getException().getMessage());

		ctx.terminate();
		// Waits at most 30 s; a host still alive then makes get throw TimeoutException.
		host.onExit().get(30, TimeUnit.SECONDS);
		assertFalse(host.isAlive());
	}

	@Test
	public void contextRefusesSecondInitNameAndForeignClasses() throws Exception {
		ServerContext ctx = create(ServerContextType.HIGH_ISOLATION, 1, "store");
		try {
			// The factory has already initialized the context, so a second init is refused.
			ctx.init(2);
			fail();
		} catch (AGSException e) {
			assertEquals("SOC_IS_INITIALIZED", e.getMessage());
		}
		try {
			ctx.setContextID("other");
			fail();
		} catch (AGSException e) {
			assertEquals("SOC_NAME_ALREADY_SET", e.getMessage());
		}
		try {
			// A class that does not implement UtilityObject is refused with its name in the
			// message.
			ctx.createUtilityObject(String.class.getName(), null);
			fail();
		} catch (AGSException e) {
			assertEquals("INTERFACE_NOT_IMPL [java.lang.String]", e.getMessage());
		}
		try {
			ctx.createUtilityObject("", null); // the .NET user store's blank provider class name
			fail();
		} catch (AGSException e) {
			// Loading by name fails, and the ClassNotFoundException is kept as the cause.
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
	}

	@Test
	public void capacityIsReservedUpToMaxAndRefusedWhenDisabled() throws Exception {
		ServerContext ctx = create(ServerContextType.LOW_ISOLATION, 2, "pool");
		// With a maximum of 2 the third reservation fails until a release frees one.
		assertTrue(ctx.reserveCapacity());
		assertTrue(ctx.reserveCapacity());
		assertFalse(ctx.reserveCapacity());
		ctx.release();
		assertTrue(ctx.reserveCapacity());

		// Disabling refuses reservations and makes creating objects or config factories throw
		// AGSCapacityException.
		ctx.enable(false);
		assertFalse(ctx.isEnabled());
		assertFalse(ctx.reserveCapacity());
		try {
			ctx.createUtilityObject(EchoUtility.class.getName(), null);
			fail();
		} catch (AGSCapacityException e) {
			assertEquals("CONTEXT_DISABLED", e.getMessage());
		}
		try {
			ctx.createConfigFactory(null, "svc", "MapServer", "{cf}", null, null);
			fail();
		} catch (AGSCapacityException e) {
			assertEquals("CONTEXT_DISABLED", e.getMessage());
		}
		ctx.enable(true);
	}

	/**
	 * A service configuration file: its XPath queries are blanked, so loading stops at the first query; and
	 * createService stops at reading its blank debug property, before a service instance is made.
	 */
	@Test
	public void serviceInstanceFromConfigurationStopsAtBlankedNames() throws Exception {
		// A configuration file with one service.
		File cfg = home.newFile("svc.xml");
		Files.write(cfg.toPath(), ("<ServiceConfiguration><Service><MaxUsageTime>600</MaxUsageTime>"
				+ "<Capabilities>Map</Capabilities><Properties><FilePath>x</FilePath></Properties>"
				+ "</Service></ServiceConfiguration>").getBytes("UTF-8"));
		try {
			// Reading the file fails with XPathExpressionException before any property is set.
			new ServiceConfigProperties("f", "svc", "MapServer", "{so}", cfg.getPath());
			fail();
		} catch (XPathExpressionException e) {
			// blank query
		}

		// Without a file path, the properties are set directly.
		ServiceConfigProperties props = new ServiceConfigProperties("f", "svc", "MapServer", "{so}");
		props.setMaxUsageTime(600);
		ServerContext ctx = create(ServerContextType.HIGH_ISOLATION, 1, "svc");
		try {
			// createService throws IllegalArgumentException "key can't be empty" before any
			// service instance exists.
			ctx.createService(props, new ArrayList<ServerDirectory>(), null, null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("key can't be empty", e.getMessage());
		}
	}
}
