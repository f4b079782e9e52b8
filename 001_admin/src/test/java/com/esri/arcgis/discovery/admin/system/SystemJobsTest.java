/*
 * Sets up a file-system test site for each test and drives the system managers directly on its
 * store. AsyncJobsManager runs methods of Operation on job threads, and waitForEnd polls them.
 * ServerDirectoryCleaner deletes old GP job folders using the service's folder and settings.
 * SystemManager's start-up logs the licence check, and the two file filters are applied to a
 * folder. The log service that one test creates is torn down after every test, so the next test
 * starts without it.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The system jobs on a file-system site: async admin jobs, cleaning GP job folders, the licence check, the file
 * filters. SiteManager can't hand the managers the store here (its connection file name is blanked, see
 * ConfigStoreFactoryTest), so each test initializes the manager with the store as SiteManager would.
 */
public class SystemJobsTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	private ConfigStoreConnection conn;
	private ConfigStore store;

	@Before
	public void createSite() throws Exception {
		// Each test gets a new site; its connection string is the site folder, which the tests use
		// to write store documents directly.
		TestSite site = new TestSite(tmp);
		conn = site.connection;
		store = site.store;
	}

	@After
	public void stopLogging() {
		// Tears down, after every test, the log service that licenceCheckRefuses creates.
		LogServiceLoader.destroyLogService(null);
	}

	/** An admin operation run as an async job. */
	public static class Operation {
		/**
		 * Counted down once the cancel test's job is running, so that the test thread cancels only
		 * a job that has started.
		 */
		final CountDownLatch waiting = new CountDownLatch(1);
		/**
		 * Written on the job thread and read on the test thread, hence volatile.
		 */
		volatile String seenJobId;
		volatile Object seenSteps;

		public void publish(String name) throws Exception {
			// Reads the job id from the job's own thread; outside a job it is null.
			seenJobId = AsyncJobsManager.isJobAsync() ? AsyncJobsManager.getAsyncJobId() : null;
			AsyncJobsManager.writeAsyncJobTotalStepCount(2);
			AsyncJobsManager.incrementAsyncJobStepCount();
			// Read between the step writes and the message, so seenSteps shows the shared
			// attribute's value at that moment.
			seenSteps = AsyncJobsManager.getInstance().getJobAttribute(seenJobId, "");
			AsyncJobsManager.writeAsyncJobMessage("publishing " + name);
			AsyncJobsManager.writeAsyncJobResult("published " + name);
		}

		/**
		 * Polls every 20 ms until the job is marked cancelled.
		 */
		public void waitForCancel() throws Exception {
			waiting.countDown();
			while (!AsyncJobsManager.isJobCancelled(true)) {
				Thread.sleep(20);
			}
		}
	}

	/**
	 * @return the job's status once it has ended and written its end time (or after 10 s). The job writes its end
	 * status first and its end time last; under the blanked attribute key the end time (a Long) replaces the step
	 * counts (Integers) that the job wrote after its start time.
	 */
	private static AsyncJobStatus waitForEnd(AsyncJobsManager ajm, String jobId) throws Exception {
		// Polls every 20 ms with a 10 s limit. The caller checks the returned status, so a timeout
		// shows up as a wrong status rather than a hang.
		long end = System.currentTimeMillis() + 10000;
		while ((ajm.getJobStatus(jobId) == null || ajm.getJobStatus(jobId) == AsyncJobStatus.EXECUTING
				|| !(ajm.getJobAttribute(jobId, "") instanceof Long)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return ajm.getJobStatus(jobId);
	}

	@Test
	public void adminOperationRunsAsAsyncJob() throws Exception {
		AsyncJobsManager ajm = AsyncJobsManager.getInstance();
		ajm.initialize(store, SiteManager.getInstance());
		Operation op = new Operation();

		// Runs op.publish("roads") on a job thread and returns the job's id at once.
		String id = ajm.submitOperation("publish", op, Operation.class.getMethod("publish", String.class), "roads");
		assertEquals(AsyncJobStatus.COMPLETED, waitForEnd(ajm, id));
		// the job's thread knows its job, as HttpUtil asks it; this thread is in no job
		assertEquals(id, op.seenJobId);
		// The test thread itself is not in a job.
		assertFalse(AsyncJobsManager.isJobAsync());
		assertNull(AsyncJobsManager.getAsyncJobId());
		assertEquals("publish", AsyncJobsManager.getAsyncJobName(id));
		assertTrue(ajm.isResultAvailable(id));
		assertEquals("published roads", AsyncJobsManager.getAsyncJobResult(id));
		// The one message written is kept, and the result is available by id.
		assertArrayEquals(new String[] { "publishing roads" }, ajm.getJobMessages(id));
		assertTrue(Arrays.asList(ajm.getAllAsyncJobs()).contains(id));
		// every step/time attribute key is blanked, so all share the key "": the step count read 1 while the
		// total count was the last value written; at the end it holds the end time
		assertEquals(1, op.seenSteps);
		// Only one attribute remains, the end time, and it can't lie in the future.
		assertEquals(1, ajm.getJobAttributes(id).size());
		assertTrue(((Long) ajm.getJobAttribute(id, "")) <= System.currentTimeMillis());

		// cancelling: the job sees CANCELLING and raises; writing its error stops at the blanked error marker
		// (StringIndexOutOfBounds, not caught), so the job stays CANCELLING with no error written
		String cancelId = ajm.submitOperation("wait", op, Operation.class.getMethod("waitForCancel"));
		// Waits until the job is inside waitForCancel before reading its start time.
		assertTrue(op.waiting.await(10, TimeUnit.SECONDS));
		Object startTime = ajm.getJobAttribute(cancelId, "");
		// a job that sees the cancel at once ends in its start millisecond: cancel it in a later one
		while (System.currentTimeMillis() <= (Long) startTime) {
			Thread.sleep(1);
		}
		ajm.cancelJob(cancelId);
		// Cancelling marks the job CANCELLING at once.
		assertEquals(AsyncJobStatus.CANCELLING, ajm.getJobStatus(cancelId));
		long end = System.currentTimeMillis() + 10000;
		// Waits for the attribute to move past the start time, which means the job has ended.
		while (ajm.getJobAttribute(cancelId, "").equals(startTime) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue((Long) ajm.getJobAttribute(cancelId, "") > (Long) startTime);
		assertEquals(AsyncJobStatus.CANCELLING, ajm.getJobStatus(cancelId));
		assertEquals(0, ajm.getJobErrors(cancelId).length);
		assertFalse(ajm.isResultAvailable(cancelId));
		try {
			// An unknown id raises ASYNC_JOB_NOT_FOUND with the id in brackets.
			ajm.getJobStatus("none");
			fail();
		} catch (AdminException e) {
			assertEquals("ASYNC_JOB_NOT_FOUND [none]", e.getMessage());
		}
	}

	@Test
	public void expiredGPJobFoldersAreCleanedAndActiveOnesKept() throws Exception {
		File jobs = tmp.newFolder("jobs");
		// Writes a JOBS directory document into the store's system/directories folder so that the
		// cleaner finds the jobs folder.
		File site = new File(conn.getConnectionString());
		File dirDoc = new File(site, "system/directories/jobs.json");
		dirDoc.getParentFile().mkdirs();
		Files.write(dirDoc.toPath(), new JSONObject().put("name", "jobs").put("directoryType", "JOBS").put("physicalPath", jobs.getPath())
				.toString().getBytes(StandardCharsets.UTF_8));
		store.putFolder(new com.esri.arcgis.discovery.admin.services.Folder("tools"));
		Service gp = TestSite.service("Buffer", "GPServer");
		// The GP service Buffer in folder tools gets a maximum usage time of 600 s; its jobs sit
		// in jobs/tools/buffer.
		gp.setMaxUsageTime(600);
		store.putService("tools", gp);

		File serviceDir = new File(jobs, "tools/buffer");
		File expired = new File(serviceDir, "j1");
		File active = new File(serviceDir, "j2");
		expired.mkdirs();
		active.mkdirs();
		// j1 is backdated 7 hours, while j2 keeps the current time.
		expired.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(7));

		SystemManager sm = new SystemManager();
		sm.initialize(store, null);
		try {
			// Runs one cleaning pass on the calling thread, with the timeout that SystemManager
			// uses for job folders; cleanup runs even if the pass fails.
			new ServerDirectoryCleaner(sm, TimeUnit.MINUTES.toMillis(SystemManager.JOB_FOLDER_TIMEOUT_MINUTES)).run();
		} finally {
			sm.cleanup();
		}
		// the job status file name is blanked: the job folder stands for it, it can't be read, so each job counts
		// as finished (10) and ages from the folder's time; the cache file name is blanked too, so the cache is
		// neither written beside the jobs nor read back
		assertFalse(expired.exists());
		assertArrayEquals(new String[] { "j2" }, serviceDir.list());
		// A new cache on the same service folder, with 1000 ms limits.
		GPJobsCleanerStatusCache readBack = new GPJobsCleanerStatusCache(serviceDir, 1000L, 1000L);
		assertEquals(10, readBack.getStatus("j2"));
		assertEquals(-1, readBack.getStatus("j1"));
		// j1 was deleted, so it has no status, and j2, just made, has not yet expired.
		assertFalse(readBack.isJobExpired("j2"));
	}

	@Test
	public void licenceCheckRefuses() throws Exception {
		// The system folder must exist for the licence check to look in it.
		new File(conn.getConnectionString(), "system").mkdirs();
		File logs = new File(PathFinder.getDefaultLogHomeDir());
		// Creates a DEBUG log service that writes to the default log folder as machine m1, so the
		// licence check's message reaches admin.log.
		LogServiceLoader.createLogService(new LogConfig(logs.getPath(), Level.DEBUG, null), null, logs.getPath(),
				PathFinder.getDefaultStatsDir(), "m1", null);
		SystemManager sm = new SystemManager();
		sm.initialize(store, null);
		try {
			File log = new File(logs, "admin.log");
			long end = System.currentTimeMillis() + 10000;
			// The message may arrive after initialize returns, so the test polls the log for up to
			// 10 s.
			while (!(log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("LICENSE_NOT_FOUND"))
					&& System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("LICENSE_NOT_FOUND"));

			// a licence in the store is refused by the engine's licensing
			Files.write(new File(conn.getConnectionString(), "system").toPath().resolve("license"), "licence".getBytes(StandardCharsets.UTF_8));
			try {
				// The licence file written into the store's system folder is found, but refused
				// with the bare LICENSE_NOT_VALID code.
				new LicenseManager(sm).checkLicense();
				fail();
			} catch (AdminException e) {
				assertEquals("LICENSE_NOT_VALID", e.getMessage());
			}
		} finally {
			sm.cleanup();
		}
	}

	@Test
	public void fileFiltersWithBlankedNames() throws Exception {
		File dir = tmp.newFolder("dir");
		File sub = new File(dir, "sub");
		sub.mkdir();
		// Creates a plain file, a .lock file with a sibling and one without, next to a subfolder.
		new File(dir, "a").createNewFile();
		new File(dir, "a.lock").createNewFile();
		new File(dir, "b.lock").createNewFile();
		// blanked suffixes: every file's base name is "", whose "sibling" is the folder itself, so nothing goes
		assertEquals(0, dir.listFiles(new StaleFileFilter(null)).length);
		// All four entries are still there.
		assertEquals(4, dir.list().length);
		// blanked system file names: every regular file is a system file, folders pass
		assertArrayEquals(new File[] { sub }, dir.listFiles(new SystemFileFilter(null)));
	}
}
