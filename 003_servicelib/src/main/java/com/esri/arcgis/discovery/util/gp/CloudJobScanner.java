/*
 * Fulfils the scanner contract for cloud job stores without reaching any store: only the service
 * name is kept, and each call fails before the queue or the slot counter is looked at, so no job
 * ever enters the queue from here.
 */
package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scans the cloud job store of a GP service. No cloud store client is part of this server, so every scan fails
 * with an exception naming the service, which the caller logs.
 */
public class CloudJobScanner implements Job.IJobScanner {
	/**
	 * Used only in the exception message.
	 */
	private final String fqServiceName;

	public CloudJobScanner(String fqServiceName, JSONObject cloudJobConfig, Logger logger) {
		this.fqServiceName = fqServiceName;
	}

	public boolean pluckJobsAndPutIntoExecutorQueue(LinkedBlockingQueue<Job> jobQueue, AtomicInteger availableSlots) throws IOException {
		throw new IOException("no cloud job store client for " + fqServiceName);
	}
}
