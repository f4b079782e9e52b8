/*
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

/**
 * Reports the node agent's start-up on the console: progress on standard output,
 * failures with their stack trace on standard error.
 */
public class StartupLogger {

	private StartupLogger() {
	}

	public static void sysout(String message) {
		System.out.println(message);
	}

	public static void error(String message, Throwable t) {
		// The message is printed even when no throwable is given. printStackTrace also writes to
		// standard error, so both end up on the same stream.
		System.err.println(message);
		if (t != null)
			t.printStackTrace();
	}
}
