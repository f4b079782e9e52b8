/*
 * Each test gets a fresh TestSite, its connection and store, and a ServiceManager initialised on
 * that store. The tests create, start and delete folders and services through the manager and then
 * check the result by walking the store directly, so they see what was persisted. One test shows
 * that the store rereads a service file rewritten on disk with a newer timestamp. Another reads a
 * service and a folder from XML with XMLSerializer and merges the service properties into an
 * existing service.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ServiceManagerTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	/**
	 * Set by createSite for each test; conn gives the on-disk folder the store writes to.
	 */
	private ConfigStoreConnection conn;
	private ConfigStore store;
	private ServiceManager sm;

	@Before
	public void createSite() throws Exception {
		TestSite site = new TestSite(tmp);
		conn = site.connection;
		store = site.store;
		sm = new ServiceManager();
		sm.initialize(store, null);
	}

	/**
	 * Error messages start with the code followed by a space, so the first word is the code, for
	 * example SERVICE_NOT_FOUND.
	 */
	private static String code(Exception e) {
		return e.getMessage().split(" ")[0];
	}

	/** Lists the site's services the way the callers walk it: each folder, then its services. */
	private static List<String> walk(ConfigStore store) {
		List<String> names = new ArrayList<String>();
		for (Folder f : store.getAllFolders()) {
			for (Service s : store.getAllServices(f.getName())) {
				// A root service prints without a folder prefix, as in
				// geometry.GeometryServer:STOPPED, and a service in a folder prints as
				// maps/roads.MapServer:STARTED.
				names.add(new FQServiceName(f.getName(), s.getName(), s.getType()) + ":" + s.getConfiguredState());
			}
		}
		return names;
	}

	@Test
	public void foldersAndServicesAreListedAndRead() throws Exception {
		Folder maps = new Folder("maps");
		maps.setDescription("city maps");
		sm.createFolder(maps);
		// The last argument sets the configured state: true gives STARTED and false gives STOPPED,
		// as the walk below shows.
		sm.createService("maps", TestSite.service("roads", "MapServer"), true);
		sm.createService("", TestSite.service("geometry", "GeometryServer"), false);

		// The root folder has the empty name and is found even though it was never created; an
		// unknown folder gives null.
		assertEquals("", sm.getFolder("").getName());
		assertEquals("city maps", sm.getFolder("maps").getDescription());
		assertNull(sm.getFolder("none"));
		// The root folder's services are listed before those of maps.
		assertEquals(Arrays.asList("geometry.GeometryServer:STOPPED", "maps/roads.MapServer:STARTED"), walk(store));
		assertEquals(State.STARTED, sm.getService("maps", "roads", "MapServer").getConfiguredState());
		// A service is found only by its name and type together.
		assertNull(sm.getService("maps", "roads", "FeatureServer"));

		// Starting changes the configured state in the store and deleting removes the service,
		// which leaves only geometry.
		sm.startServices(Arrays.asList(new FQServiceName("", "geometry", "GeometryServer")));
		sm.deleteServicesEx(Arrays.asList(new FQServiceName("maps", "roads", "MapServer")), false);
		assertEquals(Arrays.asList("geometry.GeometryServer:STARTED"), walk(store));
	}

	@Test
	public void createAndDeleteRefuseWhatIsNotThere() throws Exception {
		sm.createService("", TestSite.service("a", "MapServer"), false);
		sm.createService("", TestSite.service("b", "MapServer"), false);
		try {
			// Creating an existing name and type fails even with a different start flag.
			sm.createService("", TestSite.service("a", "MapServer"), true);
			fail();
		} catch (AdminException e) {
			assertEquals("SERVICE_ALREADY_EXISTS", code(e));
		}
		try {
			sm.createService("nofolder", TestSite.service("c", "MapServer"), true);
			fail();
		} catch (AdminException e) {
			assertEquals("FOLDER_DOES_NOT_EXIST", code(e));
		}
		try {
			sm.editService("", TestSite.service("c", "MapServer"));
			fail();
		} catch (AdminException e) {
			assertEquals("SERVICE_NOT_FOUND", code(e));
		}
		// x is missing and a exists, so the list fails on x.
		List<FQServiceName> list = Arrays.asList(new FQServiceName("", "x", "MapServer"), new FQServiceName("", "a", "MapServer"));
		try {
			// With false, the failure leaves both services in place.
			sm.deleteServicesEx(list, false);
			fail();
		} catch (AdminException e) {
			assertEquals("SERVICE_NOT_FOUND", code(e));
		}
		assertEquals(2, walk(store).size());
		try {
			// With true, the call still reports SERVICE_NOT_FOUND, yet a is removed and only b
			// remains.
			sm.deleteServicesEx(list, true);
			fail();
		} catch (AdminException e) {
			assertEquals("SERVICE_NOT_FOUND", code(e));
		}
		assertEquals(Arrays.asList("b.MapServer:STOPPED"), walk(store));
	}

	@Test
	public void storeInCacheModeSeesChangesMadeByOthers() throws Exception {
		sm.createService("", TestSite.service("a", "MapServer"), false);
		assertEquals(State.STOPPED, store.getService("", "a", "MapServer").getConfiguredState());
		// A root service is stored as services/a.MapServer.json under the connection folder.
		File doc = new File(conn.getConnectionString(), "services/a.MapServer.json");
		String changed = new String(Files.readAllBytes(doc.toPath()), "UTF-8").replace("STOPPED", "STARTED");
		// Moving the timestamp forward by 2000 ms makes the rewrite look newer even where file
		// times are coarse, so the store reads it again instead of using its cached copy.
		long modified = doc.lastModified();
		Files.write(doc.toPath(), changed.getBytes("UTF-8"));
		doc.setLastModified(modified + 2000L);
		assertEquals(State.STARTED, store.getService("", "a", "MapServer").getConfiguredState());
	}

	@Test
	public void servicesAreReadFromXml() throws Exception {
		// Element names match the service's JSON fields, and the children of properties become
		// service properties.
		String xml = "<svc><serviceName>roads</serviceName><type>MapServer</type><minInstancesPerNode>3</minInstancesPerNode>"
				+ "<configuredState>STARTED</configuredState><properties><cacheDir>/c</cacheDir></properties></svc>";
		Service s = XMLSerializer.xmlToService(XMLUtil.openXMLDocument(StreamUtil.convertToStream(xml)).getDocumentElement());
		assertEquals("roads", s.getName());
		// The text 3 is read as the number 3.
		assertEquals(3, s.getMinInstancesPerNode());
		assertEquals(State.STARTED, s.getConfiguredState());
		assertEquals("/c", s.getServiceProperty("cacheDir"));
		Folder f = XMLSerializer.xmlToFolder(XMLUtil.openXMLDocument(StreamUtil.convertToStream(
				"<f><folderName>maps</folderName></f>")).getDocumentElement());
		assertEquals("maps", f.getName());

		Service existing = TestSite.service("roads", "MapServer");
		// mergeServiceProperties copies the XML service's properties into the existing service, so
		// cacheDir appears there.
		existing.mergeServiceProperties(s);
		assertTrue(existing.getJsonProperties().has("cacheDir"));
	}
}
