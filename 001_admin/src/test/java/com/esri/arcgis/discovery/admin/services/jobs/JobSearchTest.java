/*
 * Builds a jobs folder of three job folders with staggered change times, plus a stray file. It
 * then checks the folder listing, the status and result reading and the date helpers of JobsUtil.
 * Last it checks the JSON that JobSearchResults and JobStatistics build from their setter chains.
 */
package com.esri.arcgis.discovery.admin.services.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.services.jobs.util.JobsUtil;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * Searching the GP jobs folder and reporting the results and statistics. The date pattern, the results file's
 * charset and the JSON keys are blanked: dates format to "", results files can't be read, and each JSON form
 * keeps one "" key.
 */
public class JobSearchTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	@Test
	public void jobFoldersAreSearchedAndReported() throws Exception {
		File jobsDir = tmp.newFolder("jobs");
		// Starts 100 s in the past, so that every folder's change time, each 1 s apart, lies
		// before now.
		long t = System.currentTimeMillis() - 100000L;
		List<EsriJob> jobs = new ArrayList<EsriJob>();
		for (String id : new String[] { "j3", "j1", "j2" }) {
			File job = new File(jobsDir, id);
			job.mkdirs();
			Files.write(new File(job, "status").toPath(), "4".getBytes("UTF-8"));
			Files.write(new File(job, "results").toPath(), "x={}".getBytes("UTF-8"));
			// t ends at start + 3000 ms. j3, j1 and j2 get start + 1000, 2000 and 3000 ms, so
			// their creation order and their age order match.
			job.setLastModified(t += 1000L);
			jobs.add(new EsriJob(id, "4"));
		}
		// A plain file beside the job folders, which the listing below leaves out.
		Files.write(new File(jobsDir, "notajob").toPath(), new byte[0]);

		// job folders by last change, oldest first
		assertEquals(Arrays.asList("j3", "j1", "j2"), JobsUtil.getFileNamesInDirectory(jobsDir.getPath()));
		File j1 = new File(jobsDir, "j1");
		// j1 was stamped second, at start + 2000 ms, which is t - 1000 ms.
		assertEquals(t - 1000L, JobsUtil.getLastModifiedTimeAsEpoch(j1));
		// The status file's single character comes back as its char code, and a missing file gives
		// -1.
		assertEquals('4', JobsUtil.readStatus(new File(j1, "status")));
		assertEquals(-1, JobsUtil.readStatus(new File(j1, "none")));
		// Reading the results file answers null, not the "x={}" that was written.
		assertNull(JobsUtil.readResults(new File(j1, "results")));
		assertEquals("", JobsUtil.dateAsStringFromEpochTime(t));
		assertEquals("", JobsUtil.getLastModifiedTime(j1));
		// null passes through as null, while any text, however plain, raises ParseException.
		assertNull(JobsUtil.dateAsStringToEpochTime(null));
		try {
			JobsUtil.dateAsStringToEpochTime("2020-01-01");
			fail();
		} catch (ParseException e) {
		}

		JobSearchQuery query = new JobSearchQuery("4", 0L, t, 0, 10);
		// A query for status "4" over times 0 to t, with start 0 and count 10; the results are set
		// through a fluent chain.
		JSONObject results = JobSearchResults.toJSON(new JobSearchResults().setSearchResults(jobs).setQuery(query)
				.setTotalNumberOfHits(3).setNumberOfResults(3).setStart(1).setNextStart(-1));
		// Each job becomes a one-key object mapping its id to its status, in list order, and the
		// result object holds only this list, under one key.
		assertEquals("[{\"j3\":\"4\"},{\"j1\":\"4\"},{\"j2\":\"4\"}]", results.getJSONArray("").toString());
		assertEquals(1, results.length());

		JSONObject json = JobStatistics.toJSON(new JobStatistics().setTotalNumberOfJobs(3).setNumberOfJobsCancelled(0)
				.setNumberOfJobsFailed(1).setNumberOfJobsSucceeded(2));
		// All four counts end up under one key, which holds 2.
		assertEquals("{\"\":2}", json.toString());
	}
}
