/*
 * Checks a Status JSON round trip and that empty JSON yields no configured state. Also checks that
 * AdminProperties rejects an absent key with a RuntimeException whose message is the code followed
 * by the key in brackets.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StatusAndPropertiesTest {

	@Test
	public void statusGoesToJsonAndBack() {
		Status status = new Status();
		status.setConfiguredState(State.STOPPED);
		status.setRealTimeState(State.STARTED);
		Status back = Status.fromJSONString(Status.toJSON(status).toString());
		// the JSON keys are blanked: both states go under the same key, the real-time state is written last
		assertEquals(State.STARTED, back.getRealTimeState());
		assertEquals(State.STARTED, back.getConfiguredState());
		// An empty object leaves the configured state null rather than a default.
		assertEquals(null, Status.fromJSONString("{}").getConfiguredState());
	}

	@Test
	public void adminPropertiesRefuseKeysTheyDoNotHold() {
		// the resource name is blanked: what is loaded is the listing of the class's package, not the settings
		try {
			AdminProperties.get(AdminProperties.DEFAULT_HTTP_PORT);
			fail();
		} catch (RuntimeException e) {
			assertEquals("ADMIN_MISSING_KEY_PROP [DEFAULT_HTTP_PORT]", e.getMessage());
		}
	}
}
