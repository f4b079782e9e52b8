/*
 * Checks that generating a token with a new AGSTokenManager in a fresh server home fails with the
 * admin missing-key message. The exception text is compared in full.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.util.ServerHome;

import org.junit.Rule;
import org.junit.Test;

/**
 * The token manager's lifetime settings are read from admin properties under blanked keys, so it can not be
 * made: generating, validating and refusing tokens all stop at its constructor.
 */
public class AGSTokenManagerTest {

	@Rule
	public ServerHome home = new ServerHome();

	@Test
	public void tokenJobsStopAtTheBlankLifetimeKey() throws Exception {
		try {
			// The whole message is compared, so a RuntimeException from any other cause on this
			// line fails the test.
			new AGSTokenManager().generateToken(new TokenParams());
			fail();
		} catch (RuntimeException e) {
			// The expected text comes from the log code with an empty parameter, as in the other
			// security tests.
			assertEquals(AgsadminLogCode.ADMIN_MISSING_KEY_PROP.params("").message(), e.getMessage());
		}
	}
}
