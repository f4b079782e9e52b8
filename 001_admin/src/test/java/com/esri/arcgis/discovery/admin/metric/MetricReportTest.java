/*
 * Records statistics for one map service through the logging and appends lines the reader must
 * skip. It then builds a MetricReport over time slices the way the manager does and checks the
 * merged numbers and the JSON, CSV and HTML output. The report helper reads usage and instance
 * statistics from readers whose span overlaps the report's span, adds lifecycle data from every
 * lifecycle reader, and sorts before output. The last test calls the report's private
 * running-status method by reflection.
 */
package com.esri.arcgis.discovery.admin.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A usage report over statistics recorded through the logging, merged as MetricManager.getMetricReport does (the
 * manager itself can't be made, see MetricManagerTest). The report's keys, headers, separators, date pattern and
 * metric type names are blanked: only the metric type "" matches, and it reports the total requests.
 */
public class MetricReportTest {

	private static final String ROADS = "maps/roads.MapServer";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String statsDir;

	@Before
	public void record() throws Exception {
		// One folder per test, so readers only ever see what record wrote.
		statsDir = tmp.newFolder("stats").getPath();
		// The logger takes log, root and statistics folders; STAT-level entries go to the
		// statistics folder.
		Logger roads = LoggerFactory.getLogger(ROADS, tmp.newFolder("logs").getPath(), tmp.getRoot().getPath(), statsDir);
		// Two completed requests taking 0.5 and 1.5, one failure and a running-instance count of
		// 2.0 give the totals asserted below.
		roads.log(Level.STAT, StatLogCode.REQUEST_COMPLETED, 0.5);
		roads.log(Level.STAT, StatLogCode.REQUEST_COMPLETED, 1.5);
		roads.log(Level.STAT, StatLogCode.REQUEST_FAILED);
		roads.log(Level.STAT, StatLogCode.INSTANCES_RUNNING, 2.0);
		// A lifecycle event, which the running-status test replays.
		roads.log(Level.STAT, StatLogCode.SERVICE_STARTED);
		// A second resource, which the report leaves out because only ROADS is among its
		// resources.
		LoggerFactory.getLogger("other.MapServer", statsDir, statsDir, statsDir).log(Level.STAT, StatLogCode.REQUEST_FAILED);
		// lines the reader skips: cut short, of no statistics code, with no number
		File[] files = new File(statsDir).listFiles();
		Files.write(files[0].toPath(), ("garbage\n1\tm\t" + ROADS + "\tUNKNOWN\t1.0\nx\tm\t" + ROADS + "\tREQUEST_FAILED\t1.0\n").getBytes("UTF-8"),
				StandardOpenOption.APPEND);
	}

	/**
	 * Splits span into slices of the given number of minutes and asks for one metric type on ROADS
	 * only.
	 */
	private MetricReport report(TimeSpan span, int minutes, String metricType) {
		Metric metric = new Metric("usage");
		metric.setMetricQueries(new MetricQuery[] { new MetricQuery(new String[] { ROADS }, new String[] { metricType }) });
		Set<String> resources = new HashSet<String>(Arrays.asList(ROADS));
		TimeSpan[] slices = span.splitByMinutes(minutes);
		MetricReport report = new MetricReport(resources, slices, metric);
		// Appends the separator and an empty name to the folder, so the store reads from statsDir
		// itself.
		StatisticsStore store = new StatisticsStore(statsDir + File.separator + "");
		for (StatType type : new StatType[] { StatType.USAGE_STAT, StatType.INSTANCE_STAT }) {
			for (StatisticsReader r : store.getReaders(type)) {
				// A reader whose time span misses the report's span adds nothing.
				if (r.getTimeSpan().overlaps(span))
					report.addMachineData(r.getData(resources, slices));
			}
		}
		for (StatisticsReader r : store.getReaders(StatType.LIFECYCLE_STAT))
			report.addMachineLifecycleData(r.getLifecycleData(resources));
		// Sorting comes after all machine data is added and before any output.
		report.sort();
		return report;
	}

	@Test
	public void reportOfRecordedStatisticsAsJsonCsvAndHtml() {
		long now = System.currentTimeMillis();
		TimeSpan span = new TimeSpan(now - 60000L, now + 60000L);
		// Two minutes split by 2 gives exactly one slice.
		MetricReport report = report(span, 2, "");

		// A single usage-statistics reader, even with the appended lines and the second logger.
		List<StatisticsReader> readers = new StatisticsStore(statsDir).getReaders(StatType.USAGE_STAT);
		assertEquals(1, readers.size());
		// Total requests count failures too: 2 completed plus 1 failed is 3.
		assertEquals(3L, report.getConsolidatedData().get(ROADS)[0].getTotalRequests());
		assertEquals(1L, report.getConsolidatedData().get(ROADS)[0].getFailedRequests());
		assertEquals(1.5, report.getConsolidatedData().get(ROADS)[0].getResponseTimesStatistic().getMaximum(), 0);
		// The average covers completed requests only: (0.5 + 1.5) / 2 = 1.0.
		assertEquals(1.0, report.getConsolidatedData().get(ROADS)[0].getResponseTimesStatistic().average(), 0);
		assertEquals(2.0, report.getConsolidatedData().get(ROADS)[0].getRunningInstancesStatistic().getMaximum(), 0);

		// every key is "": the data array is the one left, one series per resource and type
		assertEquals("{\"\":[[{\"\":[3]}]]}", report.toJSON().toString());
		// the blank date pattern formats every slice end as ""
		assertEquals(ROADS + "3", report.toCSV());
		// The HTML names the metric, then the resource, the slice's end time and the total
		// requests.
		assertEquals("usage" + ROADS + (now + 60000L) + "3", report.toHTML());
	}

	@Test
	public void otherMetricTypesFallThroughAndEmptySlicesAreNull() {
		long now = System.currentTimeMillis();
		// two slices: the records fall in the first
		MetricReport report = report(new TimeSpan(now - 60000L, now + 180000L), 2, "RequestCount");
		// A slice with no records holds null, not zero-filled data.
		assertNull(report.getConsolidatedData().get(ROADS)[1]);
		// The unmatched type's series holds its own name where the first slice's value would be,
		// and null for the empty second slice.
		assertEquals("{\"\":[[{\"\":[\"RequestCount\",null]}]]}", report.toJSON().toString());
	}

	@Test
	public void runningStatusIsReplayedFromTheLifecycleEvents() throws Exception {
		long now = System.currentTimeMillis();
		MetricReport report = report(new TimeSpan(now - 60000L, now + 60000L), 2, "");
		// The method is private, so it is fetched by reflection with its resource and period-bound
		// parameter types.
		Method status = MetricReport.class.getDeclaredMethod("getRunningStatusInPeriod", String.class, long.class, long.class);
		status.setAccessible(true);
		// started before the end of the period: running, so a slice without statistics counts 0 rather than none
		assertEquals(0, status.invoke(report, ROADS, now - 60000L, now + 60000L));
		// the period ended before the start: not running
		assertNull(status.invoke(report, ROADS, now - 120000L, now - 60000L));
		// A resource with no lifecycle events is reported as not running.
		assertNull(status.invoke(report, "none", now - 60000L, now + 60000L));
	}
}
