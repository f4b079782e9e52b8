/*
 * Runs the web server's start script from its bin folder and waits for it to end, so a missing
 * script or a non-zero exit code becomes an IOException.
 */
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/** Starts the web server found in the web server home with its start script, <code>bin/startup.sh</code> (<code>.bat</code> on Windows). */
public class WebServerUtil {
	public static void startServer(String webServerHome) throws Exception {
		File bin = new File(webServerHome, "bin");
		File script = new File(bin, OSUtil.isWindows() ? "startup.bat" : "startup.sh");
		if (!script.isFile()) {
			throw new IOException("no web server start script: " + script);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int exit = ProcessUtil.waitForProcessExec(
				ProcessUtil.generateShellProcessBuilder(bin.getPath(), script.getPath(), new String[0]), out);
		if (exit != 0) {
			// The message carries the exit code and whatever the process run wrote to out, decoded
			// with the platform charset.
			throw new IOException("web server start failed (" + exit + "): " + out);
		}
	}
}
