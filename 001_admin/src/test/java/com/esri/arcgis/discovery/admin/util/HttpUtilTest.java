/*
 * Runs HttpUtil's GET, POST and file-upload calls against an in-JVM HTTP server on loopback. The
 * server answers every admin request with a success body and counts the requests. Each call must
 * fail before sending anything, and the counter read at the end must be zero. A second test checks
 * the URL helpers and the response check without any network.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Admin-to-admin calls against a loopback admin. HttpUtil's string table is blanked: the plain-HTTP protocol name
 * never matches, so every client is built for a blank SSL protocol, which the JDK does not know; no call reaches the
 * server. The URL helpers keep URLs as they are.
 */
public class HttpUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/**
	 * The handler increments it on every request; the final zero shows that no call got through.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private String url;

	@Before
	public void startAdmin() throws IOException {
		// Port 0 gives an OS-chosen port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path under /server/admin is handled, answering 200 with a fixed success body whose
		// length is sent as the content length.
		server.createContext("/server/admin", exchange -> {
			requests.incrementAndGet();
			byte[] body = "{\"status\":\"success\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/server/admin";
	}

	@After
	public void stopAdmin() {
		// Delay 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void getAndPostStopAtTheBlankProtocol() throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put("machineName", "m1");
		try {
			// The POST fails while its client is being built, so NoSuchAlgorithmException escapes
			// before any request is made.
			HttpUtil.postPropsToURL(url, props, null, null);
			fail();
		} catch (NoSuchAlgorithmException expected) {
		}
		try {
			HttpUtil.getFromURL(url, new ArrayList<NameValuePair>(), new HashMap<String, String>());
			fail();
		} catch (NoSuchAlgorithmException expected) {
		}
		// the query string is encoded in the blank charset before any client is built
		try {
			HttpUtil.getFromURL(url, props, null, null);
			fail();
		} catch (IOException e) {
			// Only the start is compared, because the message may carry more after the
			// connection-error text for this URL.
			assertEquals(true, e.getMessage().startsWith(AgsadminLogCode.AGS_COMPONENT_CONNECTION_ERROR.params(url).message()));
		}
		// A real four-byte file is given, so the upload has a readable file to send.
		File upload = tmp.newFile("item.sd");
		Files.write(upload.toPath(), "item".getBytes("UTF-8"));
		Map<String, String> files = new HashMap<String, String>();
		files.put("itemFile", upload.getPath());
		try {
			HttpUtil.postFilesToURL(url, files, null, null, null);
			fail();
		} catch (NoSuchAlgorithmException expected) {
		}
		// isURLAlive answers false instead of throwing, both for this URL and for null.
		assertFalse(HttpUtil.isURLAlive(url));
		assertFalse(HttpUtil.isURLAlive(null));
		// Zero requests confirms that every call above stopped before reaching the server.
		assertEquals(0, requests.get());
	}

	@Test
	public void adminUrlHelpers() throws Exception {
		assertEquals("127.0.0.1", HttpUtil.getHost(url));
		// An unparsable string gives null rather than an exception.
		assertEquals(null, HttpUtil.getHost("not a url"));
		// A URL already in admin form comes back unchanged from each of the three helpers.
		assertEquals(url, HttpUtil.getHttpsAdminUrl(url));
		assertEquals(url, HttpUtil.getHttpAdminUrl(url));
		assertEquals(url, HttpUtil.getAdminUrlComplement(url));
		// A null URL gives null.
		assertEquals(null, HttpUtil.getAdminUrlComplement(null));
		// the error keys are blanked: an admin's error answer passes
		HttpUtil.assertResponseSuccess(new JSONObject("{\"status\":\"error\",\"messages\":[\"failed\"]}"), url);
	}
}
