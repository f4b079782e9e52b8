/*
 * A SoapRequest subclass carrying the request target given at construction and the id of the job
 * it runs, which is set afterwards.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.SoapRequest;

/**
 * The SOAP request that runs a submitted GP job.
 */
public class ExecuteJobRequest extends SoapRequest {
	private static final long serialVersionUID = 1L;
	private final RequestTarget requestTarget;
	private String jobID;

	public ExecuteJobRequest(RequestTarget requestTarget) {
		this.requestTarget = requestTarget;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
}
