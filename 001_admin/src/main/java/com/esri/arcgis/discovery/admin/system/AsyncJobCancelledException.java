package com.esri.arcgis.discovery.admin.system;

/**
 * Raised inside an asynchronous job that has been asked to cancel.
 */
public class AsyncJobCancelledException extends Exception {

	private static final long serialVersionUID = 1L;
}
