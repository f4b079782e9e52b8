/*
 * Builds two independent file-system sites. The live one holds a root-folder service; the backup
 * holds folder maps with service roads, its item info and an uploaded metadata file. The first
 * test imports the folder and checks that only the folder appears in live and that a folder the
 * backup lacks is not created. It then checks that deleting the services the backup lacks empties
 * live, and compares two date formatters. The second test shows that a backed-up service without
 * item info makes the folder import throw.
 */
package com.esri.arcgis.discovery.admin.backuprestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.store.ServerConfigStore;
import com.esri.arcgis.discovery.admin.util.ServerHome;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Importing a site's configuration from a backup config store into the live one. The services are created by
 * tasks that reach the site's service manager through SiteManager, whose connection file name is blanked, so
 * they stop there (the folder is made in the live store first); deleting what the backup lacks runs through;
 * the time-taken pattern is blanked.
 */
public class BackupRestoreUtilTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	private ConfigStore live;
	private ConfigStore incoming;

	/**
	 * Each call makes a fresh sub-folder of the temporary home and creates a new site in it, so
	 * live and backup share no files.
	 */
	private ConfigStore site(String name) throws Exception {
		ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
		conn.setConnectionString(tmp.newFolder(name).getPath());
		new ServerConfigStore().createSite(conn);
		return ConfigStoreFactory.getConfigStore(conn, true);
	}

	@Before
	public void createSites() throws Exception {
		live = site("live");
		incoming = site("backup");
		// The empty folder name puts old in the root folder. The backup has no such service, which
		// the delete step relies on.
		live.putService("", TestSite.service("old", "MapServer"));
		incoming.putFolder(new Folder("maps"));
		incoming.putService("maps", TestSite.service("roads", "MapServer"));
		incoming.putServiceItemInfo("maps", "roads", "MapServer", new ServiceItemInfo("{\"title\":\"Roads\"}"));
		incoming.putServiceItemInfoUploadedContent("maps", "roads", "MapServer", "iteminfo" + File.separator + "metadata.xml",
				new ByteArrayInputStream("<metadata/>".getBytes("UTF-8")));
	}

	@Test
	public void importOfABackupStore() throws Exception {
		long start = System.currentTimeMillis();
		// The uploaded file is listed by the same relative path it was stored under, with the
		// platform separator.
		assertArrayEquals(new String[] { "iteminfo" + File.separator + "metadata.xml" },
				incoming.getAllUploadedServiceItemInfoDataPaths("maps", "roads", "MapServer"));

		// Creates folder maps in live; roads is still absent from live afterwards.
		BackupRestoreUtil.importCreateServices(SiteManager.getInstance(), live, incoming, "maps");
		assertTrue(live.existsFolder("maps"));
		assertNull(live.getService("maps", "roads", "MapServer"));
		// a folder the backup lacks is left alone
		BackupRestoreUtil.importCreateServices(SiteManager.getInstance(), live, incoming, "none");
		assertTrue(!live.existsFolder("none"));

		// Before the delete step, live holds only old, identified by an empty folder name, its
		// name and its type.
		assertEquals(Arrays.asList(new FQServiceName("", "old", "MapServer")), BackupRestoreUtil.getAllFQServiceNames(live));
		ServiceManager services = new ServiceManager();
		services.initialize(live, null);
		// Removes from live every service the backup lacks, here old, which leaves live empty.
		BackupRestoreUtil.importDeleteServices(services, live, incoming);
		assertEquals(0, BackupRestoreUtil.getAllFQServiceNames(live).size());

		assertEquals("", BackupRestoreUtil.getExecutionTime(start));
		Date now = new Date();
		// For the same Date, normalizeDate must match getlocalizedDate.
		assertEquals(BackupRestoreUtil.getlocalizedDate(now), BackupRestoreUtil.normalizeDate(now));
	}

	@Test
	public void aBackedUpServiceWithoutItemInfoStopsTheFolder() throws Exception {
		// Unlike roads, parks has no item info.
		incoming.putService("maps", TestSite.service("parks", "MapServer"));
		try {
			// The whole folder import must throw IllegalArgumentException.
			BackupRestoreUtil.importCreateServices(SiteManager.getInstance(), live, incoming, "maps");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
