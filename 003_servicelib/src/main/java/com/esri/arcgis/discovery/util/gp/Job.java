/*
 * Pairs a job ID with its request properties; neither changes after construction. Scanners create
 * jobs and hand them to an executor through a LinkedBlockingQueue, while an AtomicInteger of free
 * slots limits how many may wait there.
 */
package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A submitted GP job waiting to be executed: its ID and the properties of the request that submitted it.
 */
public class Job {

	/**
	 * Takes submitted jobs from a job store and puts them into an executor's queue.
	 */
	public interface IJobScanner {
		/**
		 * Moves one submitted job into the queue while the queue holds fewer jobs than there are free slots.
		 * @return true when a job was moved (the caller asks again), false when there is none or no room
		 */
		boolean pluckJobsAndPutIntoExecutorQueue(LinkedBlockingQueue<Job> jobQueue, AtomicInteger availableSlots) throws Exception;
	}

	/**
	 * The job store's name for the job; DirJobScanner uses the file name.
	 */
	private final String jobID;
	/**
	 * May be null: DirJobScanner passes null for a job file with no text.
	 */
	private final JSONObject requestProperties;

	public Job(String jobID, JSONObject requestProperties) {
		this.jobID = jobID;
		this.requestProperties = requestProperties;
	}

	public String getJobID() {
		return jobID;
	}

	public JSONObject getRequestProperties() {
		return requestProperties;
	}
}
