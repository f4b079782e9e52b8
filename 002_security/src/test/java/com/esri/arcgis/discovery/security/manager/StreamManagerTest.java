/*
 * Tests StreamManager's hand-off of a request body into a response waiting under the same id,
 * using dynamic proxies for the servlet request and response. The response proxy records the last
 * argument of each call other than getOutputStream, so tests can check what it was told.
 * interleave replaces one of the manager's private maps with a HashMap that runs the request step
 * on its first get or put. This forces the request to arrive at a chosen point in the response
 * side's work.
 */
package com.esri.arcgis.discovery.security.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class StreamManagerTest {

	/**
	 * Only getInputStream, getContentType and getParameterNames answer; every other method returns
	 * null, and one with a primitive return type would make the proxy throw NullPointerException.
	 */
	private static HttpServletRequest request(byte[] body, String contentType) {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream sin = new ServletInputStream() {
			public int read() { return in.read(); }
			// Turns true once every byte of the body has been read.
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) {}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(StreamManagerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getInputStream": return sin;
					case "getContentType": return contentType;
					case "getParameterNames": return Collections.emptyEnumeration();
					default: return null;
					}
				});
	}

	private static HttpServletResponse response(ByteArrayOutputStream out, Map<String, Object> calls) {
		ServletOutputStream sout = new ServletOutputStream() {
			public void write(int b) { out.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) {}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(StreamManagerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if (m.getName().equals("getOutputStream")) return sout;
					// Keeps only the last argument under the method name, so a repeated call
					// overwrites the earlier value and a call without arguments records null.
					calls.put(m.getName(), a == null ? null : a[a.length - 1]);
					return null;
				});
	}

	@Test
	public void streamsTheRequestBodyIntoTheWaitingResponse() throws Exception {
		StreamManager manager = new StreamManager();
		byte[] body = "merged upload".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, Object> calls = new HashMap<String, Object>();

		// The response is registered first and the request then streams into it; await is given
		// one second for the hand-off to finish.
		manager.writeToResponse("42", response(out, calls));
		manager.readFromRequest("42", request(body, "application/octet-stream"));
		manager.await("42", 1, TimeUnit.SECONDS);

		assertArrayEquals(body, out.toByteArray());
		assertEquals("application/octet-stream", calls.get("setContentType"));
		// the default character encoding is a blanked string: it stays blank
		assertEquals("", calls.get("setCharacterEncoding"));
		// Once the hand-off is over, no merge may be reported as still in progress for the id.
		assertFalse(manager.awaitIfMergeInProgress("42", 1, TimeUnit.SECONDS));
	}

	@Test
	public void aRequestWithoutAWaitingResponseFails() throws Exception {
		StreamManager manager = new StreamManager();
		try {
			// No response waits under id 7, so reading the request is expected to throw and leave
			// no merge marked in progress.
			manager.readFromRequest("7", request(new byte[0], null));
			fail();
		} catch (Exception expected) {
			assertFalse(manager.awaitIfMergeInProgress("7", 1, TimeUnit.SECONDS));
		}
	}

	/** The request thread's step, run at the moment the response thread next reads or puts into the named map. */
	private static void interleave(StreamManager manager, String map, String id, HttpServletRequest request) throws Exception {
		// done lets the step run only once, on whichever of get or put comes first.
		AtomicBoolean done = new AtomicBoolean();
		Runnable step = () -> {
			try {
				manager.readFromRequest(id, request);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		// The map is found by its field name as text, so renaming that field in StreamManager
		// makes these tests fail at run time with NoSuchFieldException.
		Field field = StreamManager.class.getDeclaredField(map);
		field.setAccessible(true);
		// The replacement starts as a copy of the current contents, so entries already stored are
		// kept.
		field.set(manager, new HashMap<Object, Object>((Map<?, ?>) field.get(manager)) {
			public Object get(Object key) {
				if (!done.getAndSet(true)) step.run();
				return super.get(key);
			}
			public Object put(Object key, Object value) {
				// put stores first and then runs the step, so the request sees the new entry; get
				// runs the step before reading, so the caller sees what the request left.
				Object old = super.put(key, value);
				if (!done.getAndSet(true)) step.run();
				return old;
			}
		});
	}

	@Test
	public void aRequestArrivingMidwayStillStreamsAndReleasesTheWaiter() throws Exception {
		byte[] body = "part".getBytes(StandardCharsets.UTF_8);
		// the request arrives between the response's store and its latch's store
		StreamManager manager = new StreamManager();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The step fires on writeToResponse's first get or put of responses.
		interleave(manager, "responses", "1", request(body, null));
		manager.writeToResponse("1", response(out, new HashMap<String, Object>()));
		manager.await("1", 1, TimeUnit.SECONDS);
		assertArrayEquals(body, out.toByteArray());

		// the request arrives between the waiter's check for a latch and its wait
		manager = new StreamManager();
		out = new ByteArrayOutputStream();
		manager.writeToResponse("2", response(out, new HashMap<String, Object>()));
		// The response is already registered here, so the step fires on await's first access to
		// latches.
		interleave(manager, "latches", "2", request(body, null));
		manager.await("2", 1, TimeUnit.SECONDS);
		assertArrayEquals(body, out.toByteArray());
	}
}
