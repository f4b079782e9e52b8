/*
 * Copies one stream into another on a background daemon thread, so the copy never keeps the JVM
 * alive.
 */
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A thread that copies a stream to another until its end (e.g. a child process's output to a log). */
public class Pipe extends Thread {
	private final InputStream in;
	private final OutputStream out;

	public Pipe(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			// An I/O error just ends the thread. Neither stream is closed here.
			StreamUtil.writeToStreamNoBuffer(in, out);
		} catch (IOException e) {
			// the process closed its end
		}
	}
}
