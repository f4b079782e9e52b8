/*
 * Installs the example service and extension type files, then checks that creating an Extension or
 * reading one from JSON fails. It checks that ExtensionFileFilter accepts every file in a folder.
 * It also checks that PortalProperties serialise to a single false entry, whether built from JSON,
 * built empty or read inside a Service.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/**
 * A service's extensions, the extension files of a folder and a service's portal properties. Their keys, names
 * and file name parts are blanked: no extension type registers, no extension JSON has the "" key the reader
 * wants, every file counts as an extension file, and the portal properties hold only {"": false}.
 */
public class ExtensionTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	@Test
	public void extensionsAndPortalPropertiesStopAtTheBlankedKeys() throws Exception {
		// Both type files are installed because the extension failure's cause comes from the
		// service type.
		for (String name : new String[] { "service-type.xml", "extension-type.xml" }) {
			try (InputStream in = getClass().getResourceAsStream("/types/" + name)) {
				Files.copy(in, new File(PathFinder.getTypesDir(true), name).toPath());
			}
		}
		try {
			// The outer SERVICE_EXT_CREATE_FAIL wraps the type registry's refusal as its cause.
			new Extension("ExampleServer", "ExampleExtension");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("SERVICE_EXT_CREATE_FAIL"));
			assertTrue(e.getCause().getMessage().startsWith("SERVICE_TYPE_NOT_REGISTERED"));
		}
		try {
			// fromJSONString refuses JSON that has typeName and enabled, reporting a missing
			// attribute.
			Extension.fromJSONString("ExampleServer", "{\"typeName\":\"ExampleExtension\",\"enabled\":\"true\"}");
			fail();
		} catch (AdminException e) {
			assertTrue(e.getMessage().startsWith("JSON_OBJ_MISSING_ATTR"));
		}

		File dir = tmp.newFolder("extensions");
		// One file with an extension-like suffix and one plain text file, and both pass the
		// filter.
		new File(dir, "a.soe").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		// Sorted because File.list gives no fixed order.
		String[] names = dir.list(new ExtensionFileFilter(new ExtensionManager()));
		Arrays.sort(names);
		assertEquals("[a.soe, notes.txt]", Arrays.toString(names));

		// The JSON holds a portalItems list, yet the empty key reads false, and getFirstItemId
		// throws below.
		PortalProperties props = new PortalProperties("{\"portalItems\":[{\"itemID\":\"abc\"}]}");
		assertEquals(false, props.getBoolean(""));
		assertEquals("{\"\":false}", new PortalProperties().toString());
		try {
			props.getFirstItemId();
			fail();
		} catch (JSONException e) {
			// the "" key holds the default boolean, not the item list
		}
		// A Service given empty portalProperties ends up with the same single-entry object.
		assertEquals("{\"\":false}", Service.fromJSONString(Service.toJSON(TestSite.service("cat", "RelationalCatalogServer"))
				.put("portalProperties", new JSONObject()).toString()).getPortalProperties().toString());
	}
}
