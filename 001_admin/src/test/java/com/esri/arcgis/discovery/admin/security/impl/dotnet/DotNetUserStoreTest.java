/*
 * Checks that DotNetUserStore.initialize fails the same way on repeated calls, and that the
 * provider class name it reports afterwards is empty. It also checks that testConnection fails
 * with the same ClassNotFoundException at the root of its cause chain.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.servicelib.AGSException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

/**
 * The .NET user store sends each request to its provider in a high-isolation server context. The provider's class
 * name is a blanked string, so the context is made but the provider can not be: every request stops there, and
 * so does testConnection, which terminates its context's process, not this one.
 */
public class DotNetUserStoreTest {

	@Rule
	public ServerHome home = new ServerHome();

	@Test
	public void requestsStopAtTheBlankProviderClass() throws Exception {
		DotNetUserStore store = new DotNetUserStore();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("connection", "users");
		// Two attempts show that a failed initialize leaves nothing behind that would change the
		// second outcome.
		for (int attempt = 0; attempt < 2; attempt++) {
			try {
				store.initialize(properties);
				fail();
			} catch (AGSSecurityException e) {
				// The chain is checked two levels deep: AGSSecurityException wraps AGSException,
				// which wraps ClassNotFoundException.
				assertTrue(e.getCause() instanceof AGSException);
				assertTrue(e.getCause().getCause() instanceof ClassNotFoundException);
			}
		}
		// getProviderClassName still answers after both failed initializations.
		assertEquals("", store.getProviderClassName());
		try {
			store.testConnection(properties);
			fail();
		} catch (AGSSecurityException e) {
			// testConnection is given the same properties and fails with the same root cause.
			assertTrue(e.getCause().getCause() instanceof ClassNotFoundException);
		}
	}
}
