/*
 * Works in two passes. The first walks all descendants and sends each service host a normal end
 * request, so they all shut down in parallel. The second waits on each host against one shared
 * deadline.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Ends the service host processes of this app server: the processes started by it that left a PID file without a
 * platform service name in the pids folder. This process itself is never ended.
 */
public class ArcSOCManager {

	/**
	 * Asks each service host process to end, waits up to the given seconds for all of them, then ends the rest
	 * forcibly and removes their PID files.
	 */
	public void killArcSOCProcesses(int waitSeconds) throws Exception {
		List<ProcessHandle> hosts = new ArrayList<ProcessHandle>();
		for (ProcessHandle child : (Iterable<ProcessHandle>) ProcessHandle.current().descendants()::iterator) {
			File pidFile = ProcessUtil.getPidFile(Long.toString(child.pid()), PathFinder.getPidsDir(false));
			// A PID file whose lines are all blank, or an empty one, marks a service host. A file
			// holding any text is left alone, as is a descendant with no PID file.
			if (pidFile.isFile() && Files.readAllLines(pidFile.toPath()).stream().allMatch(String::isBlank)) {
				hosts.add(child);
				child.destroy();
			}
		}
		// With 10 seconds and a first host that takes 7 seconds to exit, the second host gets at
		// most 3. Once the deadline has passed, each remaining host is checked with a zero wait
		// and forced if still alive.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(waitSeconds);
		for (ProcessHandle host : hosts) {
			long left = deadline - System.nanoTime();
			try {
				host.onExit().get(Math.max(left, 0), TimeUnit.NANOSECONDS);
			} catch (TimeoutException notYet) {
				host.destroyForcibly();
			}
			// Deleted whether the host exited in time or was forced.
			ProcessUtil.getPidFile(Long.toString(host.pid()), PathFinder.getPidsDir(false)).delete();
		}
	}
}
