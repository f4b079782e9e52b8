/*
 * Runs an AdminClient against a small HTTP endpoint on the loopback address that records every
 * form it receives and answers by the form's id value. Each test starts a fresh endpoint on a free
 * port and stops it afterwards. The single test checks three things: how operations are posted,
 * how an error status in the reply surfaces, and how a connection failure surfaces.
 */
package com.esri.arcgis.discovery.admin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls to another machine's admin API, made here to an admin endpoint on the loopback address.
 */
public class AdminClientTest {

	/**
	 * Started before and stopped after each test, so every test gets its own port.
	 */
	private HttpServer server;
	/**
	 * One entry per request, in arrival order, written by the server's handler thread and read by
	 * the test after each client call returns.
	 */
	private final List<String> received = new ArrayList<String>();
	/**
	 * Ends with a slash, so an operation name appended to it forms the path the handler records,
	 * such as /admin/registerRelationalDatastoreTypeLocal.
	 */
	private String adminURL;

	@Before
	public void startAdminEndpoint() throws IOException {
		// Port 0 lets the system choose a free port; the chosen one is read back from getAddress()
		// once the server is started.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/admin", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Records path and form joined by "?", so a test can compare the whole request as one
			// string.
			received.add(exchange.getRequestURI().getPath() + "?" + form);
			// The id chooses the reply: "bad" gets a JSON error with a message, "gone" gets an
			// empty body, and anything else gets a success status.
			byte[] body = (form.contains("id=bad") ? "{\"status\":\"error\",\"messages\":[\"no such type\"]}"
					: form.contains("id=gone") ? "" : "{\"status\":\"success\"}").getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, which the empty "gone" reply needs
			// alongside its 404.
			exchange.sendResponseHeaders(form.contains("id=gone") ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		adminURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/admin/";
	}

	@After
	public void stopAdminEndpoint() {
		server.stop(0);
	}

	@Test
	public void operationsArePostedWithTheTokenAndErrorsReported() throws Exception {
		AdminClient client = new AdminClient(adminURL, "tok");
		client.registerRelationalDatastoreTypeLocal("pg");
		client.unregisterRelationalDatastoreTypeLocal("pg");
		// The form carries f=json first, then the token, then the operation's own id, and it is
		// posted to the operation named after the admin URL.
		assertEquals("/admin/registerRelationalDatastoreTypeLocal?f=json&token=tok&id=pg", received.get(0));
		assertEquals("/admin/unregisterRelationalDatastoreTypeLocal?f=json&token=tok&id=pg", received.get(1));

		try {
			client.registerRelationalDatastoreTypeLocal("bad");
			fail();
		} catch (AdminClientException e) {
			// The message ends with the message from the error reply, and the cause chain holds no
			// I/O error, so callers can tell a refusal from an unreachable machine.
			assertTrue(e.getMessage(), e.getMessage().endsWith("no such type"));
			assertTrue(!ExceptionUtil.contains(e, IOException.class));
		}
		try {
			client.registerRelationalDatastoreTypeLocal("gone");
			fail();
		} catch (AdminClientException e) {
			// A non-200 reply with no body is reported by its status code.
			assertTrue(e.getMessage().endsWith("HTTP 404"));
		}

		int closedPort;
		// Binds a free port and closes the socket again, so nothing listens on closedPort when the
		// client connects.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		try {
			// A null token is accepted here; the call fails at the connection before any reply is
			// read.
			new AdminClient("http://127.0.0.1:" + closedPort + "/admin", null).unregisterRelationalDatastoreTypeLocal("pg");
			fail();
		} catch (AdminClientException e) {
			// an unreachable machine: the cause is the I/O error, which the callers look for
			assertTrue(ExceptionUtil.contains(e, IOException.class));
		}
	}
}
