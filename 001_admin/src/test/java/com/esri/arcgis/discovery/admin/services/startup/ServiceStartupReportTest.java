/*
 * Fills one machine's startup report and checks its JSON and text forms. It then builds results
 * two ways: from machine reports, which needs the site, and from a given state. The result from a
 * state is also checked after a Java serialization round trip.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ExceptionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;

/**
 * The report of starting a service across the machines of its cluster. Tallying the machines' reports reads the
 * service and its cluster from the site's config store, whose blanked connection file name stops it; a result
 * with a given state travels between processes. The JSON keys are blanked, so each JSON form keeps one "" key.
 */
public class ServiceStartupReportTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	@Test
	public void startupResultsAreReportedAndTravel() throws Exception {
		FQServiceName fqsn = new FQServiceName("maps", "roads", "MapServer");
		ServiceStartupReport report = new ServiceStartupReport(fqsn, "m1");
		report.putState(ServiceStartupState.FAILED);
		report.putMessage("no license");
		// Gives the report for machine m1 a failed state, a message and code 7.
		report.putCode(7);
		// toJSON keeps only the code, as text, and toJSONEx(false) keeps only the message.
		assertEquals("{\"\":\"7\"}", report.toJSON().toString());
		assertEquals("{\"\":\"no license\"}", report.toJSONEx(false).toString());
		// toString joins the service name, machine, state and message with no separators.
		assertEquals(fqsn + "m1FAILEDno license", report.toString());
		try {
			// A JSON with a "state" key lacks the key that fromJSON needs, so it raises
			// JSON_OBJ_MISSING_ATTR.
			report.fromJSON(new JSONObject("{\"state\":\"STARTED\"}"));
			fail();
		} catch (AdminException e) {
			assertTrue(e.getMessage().startsWith("JSON_OBJ_MISSING_ATTR"));
		}

		try {
			// Tallying the reports reads the service from the site, which isn't set up here, so it
			// fails with InvalidSiteException in the cause chain.
			new ServiceStartupResult(fqsn, new ServiceStartupReport[] { report });
			fail();
		} catch (Exception e) {
			assertTrue(ExceptionUtil.contains(e, InvalidSiteException.class));
		}

		// A result built from a state and a message names no machines.
		ServiceStartupResult result = new ServiceStartupResult(fqsn, ServiceStartupState.TIMEOUT, "took too long");
		assertEquals("{\"\":\"took too long\"}", result.toJSON().toString());
		assertEquals(0, result.getMachineNames().length);
		// Serializes the result and reads it back in memory, as happens when a result crosses a
		// process boundary.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(result);
		}
		ServiceStartupResult read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (ServiceStartupResult) in.readObject();
		}
		assertEquals(fqsn, read.getFQServiceName());
		// Asked for no machine, the result gives the state it was constructed with.
		assertSame(ServiceStartupState.TIMEOUT, read.getState(null));
		assertEquals("took too long", read.getErrorMessage());
		// The text form is the error message followed by a newline.
		assertEquals("took too long\n", read.toString());
		try {
			// Asking for a machine the result doesn't name raises MACHINE_NAME_INCORRECT.
			read.getState("m1");
			fail();
		} catch (AdminException e) {
			assertTrue(e.getMessage().startsWith("MACHINE_NAME_INCORRECT"));
		}
		// A result built from a state keeps no reports.
		assertNull(read.getReports(null));
	}
}
