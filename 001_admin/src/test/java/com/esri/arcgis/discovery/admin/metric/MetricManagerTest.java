/*
 * Works on metrics in the config store, using the steps MetricManager takes to add, update and
 * delete one, each under the metric's lock. The first test shows the manager's static setup
 * failing, so the second drives the store directly. The store keeps one metric per name.
 */
package com.esri.arcgis.discovery.admin.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Metrics in the config store. MetricManager reads its lock timeout from the admin properties under a blanked key,
 * so it can't be made; the store side it works on (metrics under their locks) runs.
 */
public class MetricManagerTest {

	@Rule
	public ServerHome home = new ServerHome();

	private ConfigStore store;

	@Before
	public void createSite() throws Exception {
		// A fresh store per test, so no metric or lock carries over.
		store = new TestSite(home).store;
	}

	@Test
	public void managerStopsAtTheBlankedLockTimeoutKey() {
		try {
			// The manager's static setup throws, and the JVM wraps that failure in
			// ExceptionInInitializerError on first use.
			MetricManager.getInstance();
			fail();
		} catch (ExceptionInInitializerError e) {
			// The cause carries the missing-key message built with an empty key name.
			assertEquals(AgsadminLogCode.ADMIN_MISSING_KEY_PROP.params("").message(), e.getCause().getMessage());
		}
	}

	@Test
	public void metricIsCreatedReadUpdatedAndDeletedUnderItsLock() throws Exception {
		Metric metric = new Metric("requests");
		metric.setSince("LAST_DAY");
		metric.setAggregationInterval(30);
		metric.setMetadata(new JSONObject("{\"owner\":\"ops\"}"));
		metric.setMetricQueries(new MetricQuery[] { new MetricQuery(new String[] { "maps/roads.MapServer" }, new String[] { "RequestCount" }) });

		// addMetric: check, lock, put, release
		assertFalse(store.existsMetric("requests"));
		// Waits up to 1000 ms for the lock; it is free, so the call returns at once.
		store.acquireMetricLock("requests", 1000L);
		store.putMetric(metric);
		store.releaseMetricLock("requests");
		Metric read = store.getMetric("requests");
		assertEquals("LAST_DAY", read.getSince());
		assertEquals(30, read.getAggregationInterval());
		assertEquals("ops", read.getMetadata().getString("owner"));
		// Queries keep their resource and metric-type arrays in order through the store.
		assertEquals("maps/roads.MapServer", read.getMetricQueries()[0].resources[0]);
		assertEquals("RequestCount", read.getMetricQueries()[0].metrictypes[0]);

		// updateMetric: the stored one takes the new one's members
		Metric edit = new Metric("requests");
		edit.setSince("CUSTOM");
		edit.setDateRange(1000L, 2000L);
		// Copies the new metric's members onto the stored one, as an update does, rather than
		// storing the new object.
		read.setSince(edit.getSince());
		read.setDateRange(edit.getDateFrom(), edit.getDateTo());
		read.setAggregationInterval(edit.getAggregationInterval());
		store.putMetric(read);
		read = store.getMetric("requests");
		assertEquals(2000L, read.getDateTo());
		// The edit never set an aggregation interval, so its default of -1 replaced the stored 30.
		assertEquals(-1, read.getAggregationInterval());
		// Putting a metric under an existing name replaces it instead of adding a second one.
		assertEquals(1, store.getAllMetrics().length);

		// a lock held elsewhere keeps the metric out of reach until the timeout
		store.acquireMetricLock("requests", 1000L);
		try {
			// The lock is not reentrant: a second acquire for the same name waits out its 50 ms
			// and fails.
			store.acquireMetricLock("requests", 50L);
			fail();
		} catch (AdminException e) {
			// The failure's message starts with the code's name.
			assertTrue(e.getMessage().startsWith(AgsadminLogCode.LOCK_TIMED_OUT.name()));
		}
		// Removal runs while the lock is still held, and the lock is released afterwards.
		store.removeMetric("requests");
		store.releaseMetricLock("requests");
		assertNull(store.getMetric("requests"));
		assertEquals(0, store.getAllMetrics().length);
	}
}
