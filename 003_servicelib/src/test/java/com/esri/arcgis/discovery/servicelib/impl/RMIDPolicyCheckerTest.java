package com.esri.arcgis.discovery.servicelib.impl;

import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.rmi.activation.ActivationGroupDesc;
import java.rmi.activation.ActivationGroupDesc.CommandEnvironment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The activation daemon's exec policy: only a service host executable may be started. Its required
 * policy-file argument is blanked, so only a command with an empty argument passes that part.
 */
public class RMIDPolicyCheckerTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	private static String savedHome;
	private static String exe;

	@BeforeClass
	public static void setHome() {
		savedHome = System.getProperty(PathFinder.HOME_PROPERTY);
		System.setProperty(PathFinder.HOME_PROPERTY, home.getRoot().getPath());
		exe = OSUtil.isWindows() ? ServerContextFactory.ARCSOC_EXE_WIN : ServerContextFactory.ARCSOC_EXE_LINUX;
	}

	@AfterClass
	public static void restoreHome() {
		if (savedHome == null) {
			System.clearProperty(PathFinder.HOME_PROPERTY);
		} else {
			System.setProperty(PathFinder.HOME_PROPERTY, savedHome);
		}
	}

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
		refused(checker, "/bin/sh", "/bin/sh", "-c", "id");
		refused(checker, exe, exe, "-Dpolicy=x");
		refused(checker, "/bin/sh", exe, "");
		checker.checkExecCommand(new ActivationGroupDesc(null, new CommandEnvironment(exe.toUpperCase(), null)),
				new String[] { exe, "" });
	}
}
