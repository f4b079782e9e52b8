/*
 * Writes a RestartNowResponse with Java serialization and reads it back, as a call between
 * processes carries it.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.arcgis.discovery.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** A service instance answers "restart now" across the process border; the caller reads the reason. */
public class RestartNowResponseTest {
	@Test
	public void reasonCrossesProcessBorder() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it before the bytes are read.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new RestartNowResponse("out of memory"));
		}
		// Read back as a Response, the object keeps its subclass and its reason.
		Response resp = (Response) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("out of memory", ((RestartNowResponse) resp).getReason());
		// A restart answer has no exception set.
		assertNull(resp.getException());
	}
}
