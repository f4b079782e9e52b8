/*
 * Checks that AdminTokenUtil's referer constant parses as a UUID and that token generation fails
 * with its own exception on a stub config store and on null. The ServerHome rule gives the test a
 * fresh home.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;

/**
 * Admin tokens for server-to-server calls come from the site's admin token manager, which stops at the blank
 * lifetime key of its admin properties (see AGSTokenManagerTest); the class itself loads.
 */
public class AdminTokenUtilTest {

	@Rule
	public ServerHome home = new ServerHome();

	@Test
	public void adminTokenStopsAtTheTokenManager() throws Exception {
		// fromString throws if the referer is not in UUID form, which fails the test.
		UUID.fromString(AdminTokenUtil.ADMIN_REFERER);
		// A dynamic proxy stub answers "site-key" to getSiteKey and null to every other method, so
		// the site key is the only thing it supplies.
		ConfigStore store = (ConfigStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ConfigStore.class },
				(proxy, method, args) -> method.getName().equals("getSiteKey") ? "site-key" : null);
		try {
			AdminTokenUtil.generateAdminToken(store);
			fail();
		} catch (RuntimeException e) {
			// The message is compared with the log code's rendered text for an empty parameter.
			assertEquals(AgsadminLogCode.ADMIN_MISSING_KEY_PROP.params("").message(), e.getMessage());
		}
		try {
			// A null store is rejected with IllegalArgumentException.
			AdminTokenUtil.generateAdminToken(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
