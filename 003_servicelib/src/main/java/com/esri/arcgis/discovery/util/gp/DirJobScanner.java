/*
 * Claims jobs from a folder one per call; the caller keeps asking while true comes back and there
 * is room.
 */
package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scans a folder of submitted jobs: each file is one job, named by the job ID and holding the request properties
 * as JSON (or nothing). Folders in it are skipped. A job is taken by deleting its file, oldest first.
 */
public class DirJobScanner implements Job.IJobScanner {
	private final File jobsDir;

	public DirJobScanner(File jobsDir) {
		this.jobsDir = jobsDir;
	}

	public boolean pluckJobsAndPutIntoExecutorQueue(LinkedBlockingQueue<Job> jobQueue, AtomicInteger availableSlots) throws Exception {
		// No room: e.g. 2 queued jobs and 2 free slots gives false without reading the folder.
		if (jobQueue.size() >= availableSlots.get()) {
			return false;
		}
		File[] files = jobsDir.listFiles(File::isFile);
		// listFiles gives null when the folder is missing or cannot be read, which counts as no
		// jobs.
		if (files == null) {
			return false;
		}
		// Oldest modification time first, so jobs run in the order they were written.
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		for (File file : files) {
			String text = FileUtil.readFileAsString(file.getPath()).trim();
			JSONObject requestProperties = text.isEmpty() ? null : new JSONObject(text);
			// Deleting is the claim: if the delete fails, for instance because another scanner
			// took the file first, the next file is tried and the job is not queued twice.
			if (file.delete()) {
				// The file name becomes the job ID; put waits if the queue has a capacity and is
				// full.
				jobQueue.put(new Job(file.getName(), requestProperties));
				return true;
			}
		}
		return false;
	}
}
