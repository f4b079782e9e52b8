/*
 * Manages process identity and life cycle through the JDK's ProcessHandle and ProcessBuilder. A
 * PID file is named after the process id and holds a service name, which is empty for a plain
 * process. deletePidFile removes only this process's own file. The lookup, kill and command
 * helpers return a value or a default instead of throwing, while the process-running helpers pass
 * I/O failures on.
 */
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Process helpers: PID files (<code>&lt;pid&gt;.pid</code> in the pids folder), starting processes, finding, probing
 * and killing them by pid.
 */
public class ProcessUtil {
	public static String getProcessID() {
		return Long.toString(ProcessHandle.current().pid());
	}

	public static File getPidFile(String pid, String pidsDir) {
		return new File(pidsDir, pid + ".pid");
	}

	/** Writes the PID file of the process (this process when pid is null). */
	public static void writePidFile(String pid, String pidsDir) throws IOException {
		// Passes an empty service name, so a plain PID file is zero bytes long.
		writePidFileForPlatformService(pid == null ? getProcessID() : pid, "", pidsDir);
	}

	/** Writes the PID file of a platform service's process; it holds the service's name. */
	public static void writePidFileForPlatformService(String pid, String serviceName, String pidsDir) throws IOException {
		new File(pidsDir).mkdirs();
		// Files.write creates or replaces the file, so an old file left for a reused pid is
		// overwritten.
		Files.write(getPidFile(pid, pidsDir).toPath(), serviceName.getBytes(StandardCharsets.UTF_8));
	}

	/** Deletes this process's PID file. */
	public static void deletePidFile(String pidsDir) {
		getPidFile(getProcessID(), pidsDir).delete();
	}

	public static boolean isProcessAlive(int pid) {
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	/**
	 * The pids of the other Java processes whose command line holds the text, lowest first; empty when none does or
	 * the text is empty.
	 */
	public static List<Integer> getJAVAProcessPIDUsingCommandLine(String text) {
		List<Integer> pids = new ArrayList<Integer>();
		if (text == null || text.isEmpty()) {
			return pids;
		}
		long self = ProcessHandle.current().pid();
		ProcessHandle.allProcesses().forEach(ph -> {
			Optional<String> command = ph.info().command();
			Optional<String> commandLine = ph.info().commandLine();
			// Processes whose details the OS hides have no command and are skipped. The match is
			// on the executable's file name, so both /usr/bin/java and javaw.exe count.
			if (ph.pid() != self && command.isPresent() && commandLine.isPresent()
					&& new File(command.get()).getName().toLowerCase().startsWith("java")
					&& commandLine.get().contains(text)) {
				pids.add((int) ph.pid());
			}
		});
		// A null comparator sorts by natural order, so the pids come lowest first.
		pids.sort(null);
		return pids;
	}

	/**
	 * Kills the process: with the kill program when it exists (given the signal, when not null), else through the
	 * process handle (the signal "9" or "KILL" kills forcibly). True when it was asked to end.
	 */
	public static boolean kill(int pid, String signal, String pkillExe) {
		if (pkillExe != null && new File(pkillExe).canExecute()) {
			List<String> cmd = new ArrayList<String>();
			cmd.add(pkillExe);
			// With signal 9 the command becomes pkillExe -9 <pid>. Success means the program
			// exited with 0, and waitFor blocks until it ends.
			if (signal != null) {
				cmd.add("-" + signal);
			}
			cmd.add(Integer.toString(pid));
			try {
				return new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor() == 0;
			} catch (Exception e) {
				return false;
			}
		}
		boolean force = "9".equals(signal) || "KILL".equalsIgnoreCase(signal);
		// destroy and destroyForcibly report whether the request was made, not that the process
		// has ended. An unknown pid gives false.
		return ProcessHandle.of(pid).map(ph -> force ? ph.destroyForcibly() : ph.destroy()).orElse(false);
	}

	/** Runs the command and reads an integer from its output; the default when it fails. */
	public static int runIntCommand(String[] argv, int defaultValue) {
		try {
			Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The output is read to its end before waiting, so the 30-second limit starts only
			// once the process closes its output.
			p.getInputStream().transferTo(out);
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return defaultValue;
			}
			// Output such as " 8" followed by a newline trims to 8. Any text that is not a whole
			// number falls back to the default.
			return Integer.parseInt(out.toString(StandardCharsets.UTF_8.name()).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static ProcessBuilder generateShellProcessBuilder(String workDir, String exe, String[] args) {
		List<String> cmd = new ArrayList<String>();
		if (OSUtil.isWindows()) {
			// On Windows every command runs through cmd /c. Elsewhere only .sh scripts get
			// /bin/sh; other files must be executable themselves.
			cmd.addAll(Arrays.asList("cmd.exe", "/c"));
		} else if (exe.endsWith(".sh")) {
			cmd.add("/bin/sh");
		}
		cmd.add(exe);
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(new File(workDir));
	}

	/** As above, with these variables added to the environment. */
	public static ProcessBuilder generateShellProcessBuilder(String workDir, String exe, String[] args,
			Map<String, String> env) {
		ProcessBuilder pb = generateShellProcessBuilder(workDir, exe, args);
		// The variables are added on top of the inherited environment, and a variable of the same
		// name is replaced.
		pb.environment().putAll(env);
		return pb;
	}

	/** Runs the process to its end, its output (with errors) collected in the stream; gives the exit code. */
	public static int waitForProcessExec(ProcessBuilder pb, ByteArrayOutputStream out) throws IOException, InterruptedException {
		Process p = pb.redirectErrorStream(true).start();
		try (InputStream in = p.getInputStream()) {
			// Draining the output before waitFor keeps the child from stalling on a full pipe. The
			// process stream is closed here, but the caller's buffer is not.
			in.transferTo(out);
		}
		return p.waitFor();
	}
}
