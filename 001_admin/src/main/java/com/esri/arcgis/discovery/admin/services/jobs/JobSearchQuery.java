/*
 * Keeps the five search values as given, without checking them, and turns them into JSON with the
 * static toJSON.
 */
package com.esri.arcgis.discovery.admin.services.jobs;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * What a geoprocessing job search asks for: jobs of a status (any when null), created in a time range
 * (epoch milliseconds, 0 for no bound), one page of them.
 */
public class JobSearchQuery {

	private final String status;
	private final long fromTime;
	private final long toTime;
	private final int start;
	private final int number;

	public JobSearchQuery(String status, long fromTime, long toTime, int start, int number) {
		this.status = status;
		this.fromTime = fromTime;
		this.toTime = toTime;
		this.start = start;
		this.number = number;
	}

	/**
	 * A null query gives {}; otherwise each value goes under its field name, so ("FAILED", 0, 0,
	 * 0, 10) gives status "FAILED", fromTime 0, toTime 0, start 0 and number 10. Status goes
	 * through putOpt because it is the only value that can be null.
	 */
	public static JSONObject toJSON(JobSearchQuery query) {
		JSONObject json = new JSONObject();
		if (query == null)
			return json;
		json.putOpt("status", query.status);
		json.put("fromTime", query.fromTime);
		json.put("toTime", query.toTime);
		json.put("start", query.start);
		json.put("number", query.number);
		return json;
	}
}
