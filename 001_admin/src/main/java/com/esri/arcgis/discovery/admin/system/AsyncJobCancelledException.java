/*
 * Checked exception whose message always comes from the ASYNC_JOB_CANCELLED log code, so callers
 * must declare or catch it.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;

/**
 * Raised inside an asynchronous job that has been asked to cancel.
 */
public class AsyncJobCancelledException extends Exception {

	private static final long serialVersionUID = 1L;

	public AsyncJobCancelledException() {
		super(AgsadminLogCode.ASYNC_JOB_CANCELLED.message());
	}
}
