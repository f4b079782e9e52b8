/*
 * Initialises the ServiceManagementProviderFactory singleton with a TestSite store and the
 * SiteManager. It checks which provider object comes back for a service's type and provider
 * fields, and compares that with a lookup by provider name alone. The factory is reset at the end
 * because it is shared.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.insights.WorkspaceServiceProvider;

import org.junit.Rule;
import org.junit.Test;

/**
 * Picking the management provider of a service. The provider names are blanked (all ""): a service of type ""
 * gets the workspace provider, one without a provider gets none, and every other provider gets a new StoreService.
 */
public class ServiceManagementProviderFactoryTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	/**
	 * Builds a test service of the given type and sets its provider through a JSON round trip.
	 */
	private static Service service(String type, String provider) {
		return Service.fromJSONString(Service.toJSON(TestSite.service("roads", type)).put("provider", provider).toString());
	}

	@Test
	public void providerIsPickedByTypeThenByProviderName() throws Exception {
		ServiceManagementProviderFactory factory = ServiceManagementProviderFactory.getInstance();
		factory.initialize(new TestSite(tmp).store, SiteManager.getInstance());

		// A MapServer with an empty provider gets null from the Opt lookup.
		assertNull(factory.getServiceManagementProviderOpt(service("MapServer", "")));
		ServiceManagementProvider workspace = factory.getServiceManagementProviderOpt(service("", "Any"));
		assertTrue(workspace instanceof WorkspaceServiceProvider);
		// The workspace provider is one shared object, returned whatever the provider field says.
		assertSame(workspace, factory.getServiceManagementProviderOpt(service("", "")));

		ServiceManagementProvider p1 = factory.getServiceManagementProviderOpt(service("MapServer", "Runtime11"));
		ServiceManagementProvider p2 = factory.getServiceManagementProvider("Runtime11");
		// A named provider gets a StoreService, and a lookup by name gives a new one, so the two
		// are not the same object.
		assertSame(StoreService.class, p1.getClass());
		assertNotSame(p1, p2);
		// The factory is a shared singleton, so it is reset after use.
		factory.reset();
	}
}
