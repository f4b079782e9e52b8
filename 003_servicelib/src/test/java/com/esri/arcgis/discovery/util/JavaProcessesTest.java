/*
 * Starts this class's main as a child Java process with a unique command-line marker, waits for it
 * to print "ready", then checks that ProcessUtil finds it by the marker, reports it alive, kills
 * it by pid and no longer finds it. The finally block kills the child even when an assertion
 * fails.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

public class JavaProcessesTest {
	@Rule
	public TempHome tmp = new TempHome();

	/** The child process of the test: it says it is ready, then waits to be killed. */
	public static void main(String[] args) throws InterruptedException {
		System.out.println("ready");
		// Flushing at once lets the parent see "ready" without waiting on a buffer.
		System.out.flush();
		// Sleeps long enough to outlive the test unless killed.
		Thread.sleep(60000);
	}

	@Test
	public void aJavaProcessIsFoundByItsCommandLineAndKilledByPid() throws Exception {
		// nanoTime makes the marker unique, so no other Java process on the machine matches.
		String marker = "-Dutil.test.marker=" + System.nanoTime();
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(tmp.getRoot().getPath(),
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				new String[] { marker, "-cp", System.getProperty("java.class.path"), JavaProcessesTest.class.getName() });
		Process p = pb.start();
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			// The pipe's thread fills out with the child's output for the readiness check.
			Pipe pipe = new Pipe(p.getInputStream(), out);
			pipe.start();
			// Up to 100 polls of 50 ms, about 5 s; the test goes on even if "ready" never came.
			for (int i = 0; i < 100 && !out.toString().contains("ready"); i++) {
				Thread.sleep(50);
			}
			java.util.List<Integer> pids = ProcessUtil.getJAVAProcessPIDUsingCommandLine(marker);
			// Exactly one pid, the child's own.
			assertEquals(java.util.Collections.singletonList((int) p.pid()), pids);
			assertTrue(ProcessUtil.isProcessAlive(pids.get(0)));
			assertTrue(ProcessUtil.kill(pids.get(0), null, PathFinder.getPathToPkillExe()));
			assertTrue(p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
			// Lets the pipe thread finish once the child's output ends.
			pipe.join(5000);
			assertFalse(ProcessUtil.isProcessAlive(pids.get(0)));
			assertTrue(ProcessUtil.getJAVAProcessPIDUsingCommandLine(marker).isEmpty());
			// an empty search text names no process: nothing may be found (and then killed)
			assertTrue(ProcessUtil.getJAVAProcessPIDUsingCommandLine("").isEmpty());
		} finally {
			p.destroyForcibly();
		}
	}
}
