/*
 * Checks that SecurityConfig.fromJSONString fails on well-formed JSON with the admin missing-key
 * message. The expected text is built from the same log code with an empty parameter.
 */
package com.esri.arcgis.discovery.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;

import org.junit.Test;

/**
 * Every SecurityConfig reads its default HTTPS protocols and cipher suites from admin properties under blanked
 * keys, so none can be made: reading one from JSON (and so writing one to JSON) stops there.
 */
public class SecurityConfigTest {

	@Test
	public void jsonStopsAtTheBlankAdminPropertyKeys() {
		try {
			SecurityConfig.fromJSONString("{\"sslEnabled\":true,\"httpEnabled\":false}");
			fail();
		} catch (RuntimeException e) {
			// Building the expected text through the log code keeps the comparison exact without
			// repeating the message wording here.
			assertEquals(AgsadminLogCode.ADMIN_MISSING_KEY_PROP.params("").message(), e.getMessage());
		}
	}
}
