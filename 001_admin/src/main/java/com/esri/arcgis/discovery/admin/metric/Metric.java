/*
 * Converts a usage report definition to and from its JSON document. fromJSONString parses the
 * document into the fields, builds one MetricQuery per element of the queries array and keeps the
 * parsed object. toJSON starts from a copy of that kept object and overwrites the keys it knows,
 * so keys this class does not model survive a read and write round trip. The setters change only
 * the fields and never the kept JSON, so toJSON is the one place where the two meet.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A metric (usage report) of the site: a named set of queries over the site's statistics, for a time span
 * given as a named span ("since") or as a range of dates, kept in the config store as a JSON document.
 */
public class Metric {

	static final String KEY_METRIC_NAME = "metricName";
	static final String KEY_SINCE = "since";
	static final String KEY_FROM = "from";
	static final String KEY_TO = "to";
	static final String KEY_AGGREGATION_INTERVAL = "aggregationInterval";
	static final String KEY_METADATA = "metadata";
	static final String KEY_QUERIES = "queries";
	static final String KEY_RESOURCES = "resources";
	static final String KEY_METRIC_TYPES = "metrictypes";

	private String name;
	private String since;
	private long dateFrom;
	private long dateTo;
	/**
	 * -1 is also the default that fromJSONString uses when the key is absent, so a metric built by
	 * the constructor and one read from a document without the key agree.
	 */
	private int aggregationInterval = -1;
	private JSONObject metadata;
	/**
	 * Starts empty rather than null, so toJSON can loop over it without a check and then writes an
	 * empty queries array.
	 */
	private MetricQuery[] metricQueries = new MetricQuery[0];
	private JSONObject json;

	public Metric(String name) {
		this.name = name;
	}

	public String getMetricName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSince() {
		return since;
	}

	public void setSince(String since) {
		this.since = since;
	}

	public long getDateFrom() {
		return dateFrom;
	}

	public long getDateTo() {
		return dateTo;
	}

	public void setDateRange(long dateFrom, long dateTo) {
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
	}

	/**
	 * @return the minutes per time slice of the report, or -1 for the one that fits the time span
	 */
	public int getAggregationInterval() {
		return aggregationInterval;
	}

	public void setAggregationInterval(int aggregationInterval) {
		this.aggregationInterval = aggregationInterval;
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	public void setMetadata(JSONObject metadata) {
		this.metadata = metadata;
	}

	public MetricQuery[] getMetricQueries() {
		return metricQueries;
	}

	public void setMetricQueries(MetricQuery[] metricQueries) {
		this.metricQueries = metricQueries;
	}

	/**
	 * @return the JSON the metric was made from (it may hold more than the members above), or null
	 */
	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public static Metric fromJSONString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		Metric metric = new Metric(json.getString(KEY_METRIC_NAME));
		metric.since = json.optString(KEY_SINCE, null);
		metric.setDateRange(json.optLong(KEY_FROM), json.optLong(KEY_TO));
		metric.aggregationInterval = json.optInt(KEY_AGGREGATION_INTERVAL, -1);
		metric.metadata = json.optJSONObject(KEY_METADATA);
		JSONArray queries = json.optJSONArray(KEY_QUERIES);
		// Without a queries array the metric keeps the empty array from the field initializer.
		if (queries != null) {
			metric.metricQueries = new MetricQuery[queries.length()];
			for (int i = 0; i < queries.length(); i++) {
				JSONObject q = queries.getJSONObject(i);
				metric.metricQueries[i] = new MetricQuery(toStrings(q.optJSONArray(KEY_RESOURCES)), toStrings(q.optJSONArray(KEY_METRIC_TYPES)));
			}
		}
		// Kept so that toJSON can carry over keys that the fields above do not cover.
		metric.json = json;
		return metric;
	}

	private static String[] toStrings(JSONArray array) {
		// A missing array gives a zero-length result, so a query without resources or metric types
		// still gets non-null arrays.
		String[] strings = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}

	private static JSONArray toJSONArray(String[] strings) {
		JSONArray array = new JSONArray();
		for (String s : strings) {
			array.put(s);
		}
		return array;
	}

	public static JSONObject toJSON(Metric metric) {
		// Copies through the string form so that the puts below never change the JSON held by the
		// metric. For example, a stored document with an extra key keeps that key in the output,
		// while metricName, since, from, to and the rest take the field values.
		JSONObject json = metric.json == null ? new JSONObject() : new JSONObject(metric.json.toString());
		json.put(KEY_METRIC_NAME, metric.name);
		json.put(KEY_SINCE, metric.since);
		json.put(KEY_FROM, metric.dateFrom);
		json.put(KEY_TO, metric.dateTo);
		json.put(KEY_AGGREGATION_INTERVAL, metric.aggregationInterval);
		json.put(KEY_METADATA, metric.metadata);
		// Rebuilt from metricQueries on every call, replacing whatever the kept JSON held under
		// this key.
		JSONArray queries = new JSONArray();
		for (MetricQuery q : metric.metricQueries) {
			JSONObject query = new JSONObject();
			query.put(KEY_RESOURCES, toJSONArray(q.resources));
			query.put(KEY_METRIC_TYPES, toJSONArray(q.metrictypes));
			queries.put(query);
		}
		json.put(KEY_QUERIES, queries);
		return json;
	}
}
