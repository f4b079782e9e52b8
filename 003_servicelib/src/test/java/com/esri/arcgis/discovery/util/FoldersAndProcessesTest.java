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

public class FoldersAndProcessesTest {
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

	/** The child process of the next test: it says it is ready, then waits to be killed. */
	public static void main(String[] args) throws InterruptedException {
		System.out.println("ready");
		System.out.flush();
		Thread.sleep(60000);
	}

	@Test
	public void aJavaProcessIsFoundByItsCommandLineAndKilledByPid() throws Exception {
		String marker = "-Dutil.test.marker=" + System.nanoTime();
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(tmp.getRoot().getPath(),
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				new String[] { marker, "-cp", System.getProperty("java.class.path"), FoldersAndProcessesTest.class.getName() });
		Process p = pb.start();
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			Pipe pipe = new Pipe(p.getInputStream(), out);
			pipe.start();
			for (int i = 0; i < 100 && !out.toString().contains("ready"); i++) {
				Thread.sleep(50);
			}
			java.util.List<Integer> pids = ProcessUtil.getJAVAProcessPIDUsingCommandLine(marker);
			assertEquals(java.util.Collections.singletonList((int) p.pid()), pids);
			assertTrue(ProcessUtil.isProcessAlive(pids.get(0)));
			assertTrue(ProcessUtil.kill(pids.get(0), null, PathFinder.getPathToPkillExe()));
			assertTrue(p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
			pipe.join(5000);
			assertFalse(ProcessUtil.isProcessAlive(pids.get(0)));
			assertTrue(ProcessUtil.getJAVAProcessPIDUsingCommandLine(marker).isEmpty());
		} finally {
			p.destroyForcibly();
		}
	}
}
