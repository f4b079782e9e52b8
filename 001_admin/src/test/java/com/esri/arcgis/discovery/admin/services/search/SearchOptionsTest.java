/*
 * Checks how DataSources converts between lists, JSON and strings, and the default start time and
 * start-time validation of IndexingOptions. Each check sits at the point where its key, separator
 * or pattern stops it.
 */
package com.esri.arcgis.discovery.admin.services.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The data sources and indexing options of a search service. The keys, separators and date patterns are
 * blanked: a JSON object is missing its "" key, a loose list yields no path, and no start time is valid.
 */
public class SearchOptionsTest {

	@Test
	public void dataSourcesAndStartTimesStopAtTheBlankedStrings() throws Exception {
		// The paths are written in order, as one JSON array under a single key.
		assertEquals("{\"\":[\"/data/a\",\"/data/b\"]}", DataSources.toJSON(new DataSources(Arrays.asList("/data/a", "/data/b"))).toString());
		// An empty list still writes an array that holds one empty string.
		assertEquals("{\"\":[\"\"]}", DataSources.toJSON(new DataSources(Collections.<String>emptyList())).toString());
		// toArray reads the paths back from the JSON that toJSON wrote.
		assertEquals(Arrays.asList("/x"), DataSources.toArray(DataSources.toJSON(new DataSources(Arrays.asList("/x")))));

		// A bracketed list or a name=list string yields no paths, and raises no error.
		assertTrue(DataSources.fromJSON("[/data/a, /data/b]").getDataPaths().isEmpty());
		assertTrue(new DataSources("dirs=[/data/a]").getDataPaths().isEmpty());
		try {
			// A JSON object whose key doesn't match raises an error whose message starts with
			// JSON_OBJ_MISSING_ATTR.
			new DataSources("{\"folders\":[\"/data/a\"]}");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("JSON_OBJ_MISSING_ATTR"));
		}

		assertEquals("", IndexingOptions.getDefaultStartTime());
		try {
			// Even a plain date and time is refused with INVALID_START_TIME_FORMAT.
			IndexingOptions.validateStartTime("2020-01-01 10:00");
			fail();
		} catch (AdminException e) {
			assertTrue(e.getMessage().startsWith("INVALID_START_TIME_FORMAT"));
		}
		// The start time goes into the options XML through the {0} placeholder.
		assertTrue(IndexingOptions.INDEXING_OPTIONS_XML.contains("<StartTime>{0}</StartTime>"));
	}
}
