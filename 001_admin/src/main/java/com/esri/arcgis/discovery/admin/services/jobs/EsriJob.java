/*
 * Carries the ID and status of one found job as final strings, kept exactly as given, null
 * included.
 */
package com.esri.arcgis.discovery.admin.services.jobs;

/**
 * A geoprocessing job found by a job search: its ID and its status.
 */
public class EsriJob {

	private final String jobId;
	private final String status;

	public EsriJob(String jobId, String status) {
		this.jobId = jobId;
		this.status = status;
	}

	public String getJobId() {
		return jobId;
	}

	public String getStatus() {
		return status;
	}
}
