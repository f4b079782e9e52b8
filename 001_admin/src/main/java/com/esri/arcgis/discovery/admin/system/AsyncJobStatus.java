/*
 * Declaration order fixes ordinal() and compareTo, so reordering these constants changes both.
 */
package com.esri.arcgis.discovery.admin.system;

/**
 * The state of an asynchronous admin job.
 */
public enum AsyncJobStatus {
	EXECUTING, CANCELLING, CANCELLED, COMPLETED
}
