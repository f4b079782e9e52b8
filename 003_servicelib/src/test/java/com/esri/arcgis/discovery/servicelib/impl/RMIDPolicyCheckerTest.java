/*
 * Hands RMIDPolicyChecker.checkExecCommand activation group descriptors and command lines and
 * checks which it refuses with SecurityException.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.TempHome;

import java.rmi.activation.ActivationGroupDesc;
import java.rmi.activation.ActivationGroupDesc.CommandEnvironment;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The activation daemon's exec policy: only a service host executable may be started. Its required
 * policy-file argument is blanked, so only a command with an empty argument passes that part.
 */
public class RMIDPolicyCheckerTest {
	@ClassRule
	public static TempHome home = new TempHome();
	/**
	 * The service host executable name for this platform.
	 */
	private static final String exe = OSUtil.isWindows() ? ServerContextFactory.ARCSOC_EXE_WIN
			: ServerContextFactory.ARCSOC_EXE_LINUX;

	/**
	 * Passes when the check throws SecurityException and fails the test when it returns.
	 */
	private static void refused(RMIDPolicyChecker checker, String path, String... cmd) {
		try {
			checker.checkExecCommand(new ActivationGroupDesc(null, new CommandEnvironment(path, null)), cmd);
			fail();
		} catch (SecurityException e) {
			// refused
		}
	}

	@Test
	public void onlyServiceHostExecutablesMayStart() {
		RMIDPolicyChecker checker = new RMIDPolicyChecker();
		// A shell is refused.
		refused(checker, "/bin/sh", "/bin/sh", "-c", "id");
		// The right executable with a non-empty argument is refused.
		refused(checker, exe, exe, "-Dpolicy=x");
		// The descriptor's command path is checked as well as the command line: a shell path with
		// the right command is refused.
		refused(checker, "/bin/sh", exe, "");
		// An upper-case path passes, so the comparison ignores case; returning without exception
		// is the pass.
		checker.checkExecCommand(new ActivationGroupDesc(null, new CommandEnvironment(exe.toUpperCase(), null)),
				new String[] { exe, "" });
	}
}
