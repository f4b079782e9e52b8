package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
		if (jobQueue.size() >= availableSlots.get()) {
			return false;
		}
		File[] files = jobsDir.listFiles(File::isFile);
		if (files == null) {
			return false;
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		for (File file : files) {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			JSONObject requestProperties = text.isEmpty() ? null : new JSONObject(text);
			if (file.delete()) {
				jobQueue.put(new Job(file.getName(), requestProperties));
				return true;
			}
		}
		return false;
	}
}
