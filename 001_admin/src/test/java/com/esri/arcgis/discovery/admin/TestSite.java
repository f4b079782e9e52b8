/*
 * Test fixture that builds a file-system site under a temporary home and exposes its connection
 * and opened config store as public fields.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ServerConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import org.junit.rules.TemporaryFolder;

/**
 * A site for tests: the server home is the folder "home" of the temporary folder, the site is created in its
 * default config store folder, and the store is connected to it in cache mode.
 */
public class TestSite {

	public final ConfigStoreConnection connection;
	public final ConfigStore store;

	public TestSite(TemporaryFolder tmp) throws Exception {
		// The home property is process-wide, so the most recently constructed TestSite sets the
		// home for every later call in the JVM.
		System.setProperty(PathFinder.HOME_PROPERTY, tmp.newFolder("home").getPath());
		connection = ConfigStoreFactory.getDefaultConnection(true);
		new ServerConfigStore().createSite(connection);
		store = ConfigStoreFactory.getConfigStore(connection, true);
	}

	/**
	 * @return a service with only its name and type set
	 */
	public static Service service(String name, String type) {
		// Builds JSON with only serviceName and type and parses it through Service.fromJSONString,
		// so every other property is whatever that parser leaves when absent.
		return Service.fromJSONString(new JSONObject().put("serviceName", name).put("type", type).toString());
	}
}
