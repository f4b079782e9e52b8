/*
 * Builds a site with a ServiceManager, stores item info with a thumbnail for one service, reads it
 * back, and then finds the feature services that name a catalog service. Item info updates go
 * through the manager, which checks that the service exists. The thumbnail bytes are written under
 * the default config store's iteminfo folder, in a subfolder for the folder and the service name
 * and type.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

/**
 * What the auto-deployer keeps of a service beside its configuration: its item information with the thumbnail,
 * read back as the map it merges into a redeployed service; and the feature services that draw on a catalog.
 */
public class ServiceItemInfoTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	@Test
	public void itemInfoIsKeptWithItsThumbnailAndDependentsAreFound() throws Exception {
		ServiceManager sm = new ServiceManager();
		// The manager works on the TestSite's store, with null as the second argument as in the
		// other service tests.
		sm.initialize(new TestSite(tmp).store, null);
		sm.createFolder(new Folder("maps"));
		sm.createService("maps", TestSite.service("roads", "MapServer"), false);

		// A service with no stored item info gives an empty map, not null.
		assertTrue(ServiceItemInfo.toMap(sm.getServiceItemInfo("maps", "roads", "MapServer")).isEmpty());
		ServiceItemInfo info = new ServiceItemInfo("{\"summary\":\"Roads\",\"tags\":[\"roads\",\"city\"],\"thumbnail\":\"t.png\"}");
		// Only the thumbnail's file name survives, so /somewhere/t.png reads back as t.png.
		info.setThumbnailFilename("/somewhere/t.png");
		// Two bytes are given, so a stored file length of 2 shows that the data was written.
		info.setThumbnailData(new ByteArrayInputStream(new byte[] { 1, 2 }));
		sm.updateServiceItemInfo("maps", "roads", "MapServer", info);
		try {
			// Updating item info for a service that does not exist fails with SERVICE_NOT_FOUND.
			sm.updateServiceItemInfo("maps", "rail", "MapServer", info);
			fail();
		} catch (AdminException e) {
			assertTrue(e.getMessage().startsWith("SERVICE_NOT_FOUND"));
		}

		ServiceItemInfo read = sm.getServiceItemInfo("maps", "roads", "MapServer");
		Map<String, ?> map = ServiceItemInfo.toMap(read);
		// toMap joins the tags array with commas, so roads and city become roads,city.
		assertEquals("roads,city", map.get("tags"));
		assertEquals("Roads", map.get("summary"));
		assertEquals("t.png", read.getThumbnailFilename());
		assertEquals(2, new File(PathFinder.getDefaultConfigStoreDir(false), "iteminfo/maps/roads.MapServer/t.png").length());

		Service fs = Service.fromJSONString(Service.toJSON(TestSite.service("parcels", "FeatureServer"))
				.put("properties", new JSONObject().put("sourceCatalog", "mapscatalogRelationalCatalogServer")).toString());
		sm.createService("maps", fs, false);
		// A feature service without sourceCatalog must not be listed.
		sm.createService("", TestSite.service("other", "FeatureServer"), false);
		assertEquals("[{\"folderName\":\"maps\",\"serviceName\":\"parcels\"}]",
				sm.getDependentFeatureServices("MAPScatalogRelationalCatalogServer").toString());
		// No match gives an empty array.
		assertEquals(0, sm.getDependentFeatureServices("none").length());
	}
}
