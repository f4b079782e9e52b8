package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathFinderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String saved;

	@Before
	public void setHome() {
		saved = System.getProperty(PathFinder.HOME_PROPERTY);
		System.setProperty(PathFinder.HOME_PROPERTY, tmp.getRoot().getPath());
	}

	@After
	public void restoreHome() {
		if (saved == null) {
			System.clearProperty(PathFinder.HOME_PROPERTY);
		} else {
			System.setProperty(PathFinder.HOME_PROPERTY, saved);
		}
	}

	@Test
	public void foldersLiveUnderTheHomeAndAreCreatedOnlyWhenAsked() {
		String home = tmp.getRoot().getAbsolutePath();
		assertEquals(home, PathFinder.getArcGISHomeDir());
		String[] created = { PathFinder.getEtcDir(true), PathFinder.getRuntimeDir(true), PathFinder.getPidsDir(true),
				PathFinder.getDefaultConfigStoreDir(true), PathFinder.getDefaultLocalRepositoryDir(true),
				PathFinder.getRelationalTypesDir(true), PathFinder.getArcGISLibDir(true),
				PathFinder.getArcGISServerLibDir(true), PathFinder.getWebServerHomeDir(true) };
		for (String dir : created) {
			assertTrue(dir, dir.startsWith(home + File.separator) && new File(dir).isDirectory());
		}
		assertEquals(created.length, new java.util.HashSet<String>(java.util.Arrays.asList(created)).size());
		String[] notCreated = { PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir(),
				PathFinder.getXmlSchemaDir() };
		for (String dir : notCreated) {
			assertTrue(dir, dir.startsWith(home + File.separator) && !new File(dir).exists());
		}
		assertEquals(new File(PathFinder.getEtcDir(false)), new File(PathFinder.getLogConfigFilePath()).getParentFile());
		assertTrue(PathFinder.getUnregisteredDriverFileName().startsWith(PathFinder.getRelationalTypesDir(false)));
	}

	@Test
	public void pidFilesOfThisProcessAndOfPlatformServices() throws Exception {
		String pids = PathFinder.getPidsDir(false);
		ProcessUtil.writePidFile(null, pids);
		File own = ProcessUtil.getPidFile(ProcessUtil.getProcessID(), pids);
		assertTrue(own.isFile());
		ProcessUtil.deletePidFile(pids);
		assertFalse(own.exists());

		ProcessUtil.writePidFileForPlatformService("4242", "zk", pids);
		assertEquals("zk", FileUtil.readFileAsString(ProcessUtil.getPidFile("4242", pids).getPath()));
		assertTrue(ProcessUtil.isProcessAlive(Integer.parseInt(ProcessUtil.getProcessID())));
		// an empty search text names no process: nothing may be found (and then killed)
		assertTrue(ProcessUtil.getJAVAProcessPIDUsingCommandLine("").isEmpty());
	}
}
