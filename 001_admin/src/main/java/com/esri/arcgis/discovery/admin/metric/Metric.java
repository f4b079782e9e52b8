package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A metric definition of the site: a named query over the site's statistics, kept as a JSON document.
 */
public class Metric {

	static final String KEY_METRIC_NAME = "metricName";

	private final JSONObject json;

	private Metric(JSONObject json) {
		this.json = json;
	}

	public String getMetricName() {
		return json.optString(KEY_METRIC_NAME, null);
	}

	public static Metric fromJSONString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		json.getString(KEY_METRIC_NAME);
		return new Metric(json);
	}

	public static JSONObject toJSON(Metric metric) {
		return new JSONObject(metric.json.toString());
	}
}
