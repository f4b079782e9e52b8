/*
 * Pairs a list of resources with the metric types to report for them; Metric reads the
 * package-private fields directly when it writes JSON.
 */
package com.esri.arcgis.discovery.admin.metric;

/**
 * One query of a metric: the metric types to report for each of the resources (services).
 */
public class MetricQuery {

	String[] resources;
	String[] metrictypes;

	public MetricQuery(String[] resources, String[] metrictypes) {
		this.resources = resources;
		this.metrictypes = metrictypes;
	}
}
