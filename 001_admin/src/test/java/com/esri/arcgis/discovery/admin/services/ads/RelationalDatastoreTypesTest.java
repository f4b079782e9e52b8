/*
 * Drives the relational datastore type manager against a fresh test site. The setup points the
 * manager at a new config store. The first test stores, reads, lists and removes a type. The
 * second carries a type's archive through the store, the local registration calls and an upload
 * folder. Order matters in the second test, since each step leaves state that the next one checks.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Relational datastore types as the resource manager keeps them in the config store. The type's JSON keys are
 * blanked, so a type is read from the one "" key at each level: {"": {"": {"": id}}} gives its id and name.
 * Registering its libraries stops where the blanked extension separator is looked for in the file names.
 */
public class RelationalDatastoreTypesTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	private RelationalDatastoreTypeResourceManager rdtrm;
	private ConfigStore store;

	/**
	 * Runs before each test so that the manager from getInstance works on this test's new store,
	 * not on the store of an earlier test.
	 */
	@Before
	public void createSite() throws Exception {
		store = new TestSite(tmp).store;
		rdtrm = RelationalDatastoreTypeResourceManager.getInstance();
		rdtrm.initialize(store, SiteManager.getInstance());
	}

	/**
	 * Builds a small zip under the temporary server home, holding a manifest of {} and a one-byte
	 * driver.jar. Try-with-resources closes the stream so that the entries are finished before the
	 * file is used.
	 */
	private File archive() throws Exception {
		File zip = tmp.newFile("postgres.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("manifest.json"));
			out.write("{}".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("driver.jar"));
			out.write(1);
		}
		return zip;
	}

	@Test
	public void typesAreReadFromTheirJsonAndKeptInTheStore() throws Exception {
		RelationalDatastoreType type = new RelationalDatastoreType("{\"\":{\"\":{\"\":\"postgres\"}}}");
		assertEquals("postgres", type.getId());
		assertEquals("postgres", type.getName());
		// A type read from this JSON is not valid, yet storing it below is still accepted, so
		// putRelationalDatastoreType does not require validity.
		assertFalse(type.isValid());
		assertFalse(rdtrm.hasRegisteredRelationalDatastoreTypes());

		rdtrm.putRelationalDatastoreType(type);
		assertTrue(rdtrm.hasRegisteredRelationalDatastoreTypes());
		assertEquals("postgres", rdtrm.getRegisteredRelationalDatastoreType("postgres").getId());
		// The stored string is only the innermost object, one level down from the JSON the type
		// was built from.
		assertEquals("{\"\":\"postgres\"}", rdtrm.getRegisteredRelationalDatastoreTypeStr("postgres"));
		// One stored type gives one empty object in the listed array.
		assertEquals("{\"\":[{}]}", rdtrm.getRegisteredRelationalDatastoreTypesJson().toString());
		assertFalse(rdtrm.hasUserParameter("postgres", "password"));
		assertFalse(rdtrm.hasUserParameter("oracle", "password"));
		assertNull(rdtrm.getRegisteredRelationalDatastoreTypeStr("oracle"));
		// the supported dialects file name is blanked: none is known
		assertNull(rdtrm.describeSupportedRelationalDatastoreType("postgres"));
		// Nothing is yet to register, because no archive has been stored.
		assertEquals(0, rdtrm.getYetRegisteredRelationalDatastoreTypesJson().length());
		assertEquals("{\"\":[]}", rdtrm.createDefaultManifest().toString());

		// After removal the lookup answers null rather than throwing.
		rdtrm.removeRelationalDatastoreType("postgres");
		assertNull(rdtrm.getRegisteredRelationalDatastoreType("postgres"));
	}

	@Test
	public void registeringLibrariesStopsAtTheBlankedFileNameSeparator() throws Exception {
		RelationalDatastoreType type = new RelationalDatastoreType("{\"\":{\"\":{\"\":\"postgres\"}}}");
		// without an archive in the store there is nothing to register
		rdtrm.registerRelationalDatastoreTypeLocal("postgres");

		File zip = archive();
		// The archive is stored under the type's id "postgres", which the lookups and registration
		// below use.
		rdtrm.putRelationalDatastoreTypeArchive(type, zip.getPath());
		assertTrue(store.getRelationalDatastoreTypeFile("postgres") != null);
		try {
			rdtrm.registerRelationalDatastoreTypeLocal("postgres");
			fail();
		} catch (StringIndexOutOfBoundsException e) {
			// lastIndexOf("") is the name's length
		}
		// unregistering lists the type's library files, which the blanked keys don't find
		rdtrm.putRelationalDatastoreType(type);
		// The type itself is now stored as well, and unregistering still raises
		// NullPointerException.
		try {
			rdtrm.unregisterRelationalDatastoreTypeLocal("postgres");
			fail();
		} catch (NullPointerException e) {
		}
		// The failed unregister leaves no unregistered-driver file behind.
		assertFalse(new File(PathFinder.getUnregisteredDriverFileName()).exists());
		// Removing the archive works on its own and clears the store entry.
		rdtrm.removeRelationalDatastoreTypeArchive("postgres");
		assertNull(store.getRelationalDatastoreTypeFile("postgres"));

		// an uploaded archive is found by its item ID, then stops at the same place
		File item = new File(PathFinder.getDefaultLocalRepositoryDir(false), "uploads/i1");
		// An upload lives in a folder named by its item ID, under the uploads folder of the
		// default local repository, with the archive file inside.
		item.mkdirs();
		java.nio.file.Files.copy(zip.toPath(), new File(item, "postgres.zip").toPath());
		try {
			rdtrm.getRelationalDatastoreTypeInfo("i1");
			fail();
		} catch (StringIndexOutOfBoundsException e) {
		}
		// An item ID with no upload folder fails with an exception whose message is empty.
		try {
			rdtrm.getRelationalDatastoreTypeInfo("i2");
			fail();
		} catch (Exception e) {
			assertEquals("", e.getMessage());
		}
	}
}
