/*
 * Stream helpers: a string as a UTF-8 stream, reading a whole stream, and a flushing copy that
 * Pipe uses.
 */
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtil {
	public static InputStream convertToStream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] readBytesFromStream(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	/** Copies the stream straight through, flushing every chunk so nothing waits in a buffer. */
	public static void writeToStreamNoBuffer(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks. Each read returns as soon as some bytes arrive, and the flush
		// after every write passes them on at once. Both streams stay open.
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			out.flush();
		}
	}
}
