/*
 * Creates file-system sites under the temporary server home with ServerConfigStore and checks how
 * ConfigStoreFactory validates and opens them. The cases are a created site, an empty or missing
 * folder, a wrong store type, mismatched site stamps, the machine's own connection file, the site
 * workflow lock, how connections compare, and the super user and keystore backup that a site
 * keeps. Each test sets up its own connections. The expect helper checks the error code at the
 * start of the AdminException message.
 */
package com.esri.arcgis.discovery.admin.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

public class ConfigStoreFactoryTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	/**
	 * Runs the action and passes only when it raises an AdminException whose message begins with
	 * the code. If the action returns normally, the test fails with "expected" and the code; other
	 * exception types propagate and also fail the test.
	 */
	private static void expect(String code, ThrowingRunnable r) throws Exception {
		try {
			r.run();
			fail("expected " + code);
		} catch (AdminException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(code));
		}
	}

	/**
	 * Lets lambdas that throw checked exceptions be passed to expect.
	 */
	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void siteCreatedInTheDefaultFolderIsValidatedAndConnected() throws Exception {
		// The default connection points at the file-system store class.
		ConfigStoreConnection conn = ConfigStoreFactory.getDefaultConnection(true);
		assertEquals(FSConfigPersistence.class.getName(), conn.getConfigStoreClass());
		new ServerConfigStore().createSite(conn);
		// Creating the site writes a site stamp into the connection object.
		assertNotNull(conn.getSiteStamp());

		// Validation opens the store for the stamped connection.
		ConfigStore store = ConfigStoreFactory.validate(conn);
		assertNotNull(store.getSiteKey());
		assertEquals(SiteMode.SITE_MODE.EDITABLE, store.getSiteMode());
		// The mode written through one store is read back by a store newly opened on the same
		// connection.
		store.putSiteMode(SiteMode.SITE_MODE.READ_ONLY);
		assertEquals(SiteMode.SITE_MODE.READ_ONLY, ConfigStoreFactory.getConfigStore(conn, true).getSiteMode());
		// A second create on the same folder is refused.
		expect("SITE_ALREADY_EXISTS", () -> new ServerConfigStore().createSite(conn));
	}

	@Test
	public void folderWithoutSiteAndMissingFolderAreRefused() throws Exception {
		ConfigStoreConnection empty = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
		empty.setConnectionString(tmp.newFolder("empty").getPath());
		// A folder without a site is refused by all three entry points, whether or not the stamp
		// is checked.
		expect("NOT_A_SITE_CONFIG_STORE", () -> ConfigStoreFactory.validate(empty));
		expect("NOT_A_SITE_CONFIG_STORE", () -> ConfigStoreFactory.validateWithoutSiteStamp(empty));
		expect("NOT_A_SITE_CONFIG_STORE", () -> ConfigStoreFactory.getConfigStore(empty, true));

		ConfigStoreConnection missing = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
		missing.setConnectionString(new File(tmp.getRoot(), "nowhere").getPath());
		// A path that doesn't exist gives a different code from an existing empty folder.
		expect("CONFIG_STORE_NOT_ACCESSIBLE", () -> ConfigStoreFactory.validate(missing));

		ConfigStoreConnection azure = new ConfigStoreConnection(ConfigStoreType.AZURE);
		azure.setConnectionString(empty.getConnectionString());
		// An AZURE connection on a file path fails the type check.
		expect("INVALID_CONFIG_STORE_TYPE", () -> ConfigStoreFactory.validate(azure));

		// not connected: the store refuses to work
		expect("CONFIG_STORE_NOT_CONNECTED", () -> ConfigStoreFactory.getConfigStore(empty, false).getAllFolders());
	}

	@Test
	public void siteStampMustMatchUnlessLeftOut() throws Exception {
		ConfigStoreConnection a = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
		a.setConnectionString(tmp.newFolder("a").getPath());
		new ServerConfigStore().createSite(a);
		ConfigStoreConnection b = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
		b.setConnectionString(tmp.newFolder("b").getPath());
		new ServerConfigStore().createSite(b);

		// b's own site is sound, but its connection now carries a's stamp, so validation fails;
		// leaving the stamp check out accepts it.
		b.setSiteStamp(a.getSiteStamp());
		expect("SITE_STAMP_MISMATCH", () -> ConfigStoreFactory.validate(b));
		ConfigStoreFactory.validateWithoutSiteStamp(b);
	}

	@Test
	public void blankConnectionFileNameLeavesTheMachineWithoutSite() throws Exception {
		// the connection file names are blanked: the file path is the etc folder itself
		assertTrue(ConfigStoreFactory.isConnected());
		try {
			ConfigStoreFactory.getConfigStore();
			fail();
		} catch (InvalidSiteException e) {
			// The InvalidSiteException message is the bare code, with nothing appended.
			assertEquals("CONNECTION_FILE_MISSING", e.getMessage());
		}
		// The site counts as configured, yet not ready, because its store can't be opened.
		assertTrue(SiteManager.getInstance().isSiteConfigured());
		assertFalse(SiteManager.getInstance().isSiteReady());
	}

	@Test
	public void workflowLockIsExclusiveUntilReleased() throws Exception {
		ConfigStoreConnection conn = ConfigStoreFactory.getDefaultConnection(true);
		ConfigStore store = new ServerConfigStore();
		((ServerConfigStore) store).createSite(conn);
		// Releases first so that the first acquire starts from a free lock.
		store.releaseSiteWorkflowLock();
		store.acquireSiteWorkflowLock(0L);
		// Another store on the same connection can't take the held lock and gives up after 100 ms.
		expect("LOCK_TIMED_OUT", () -> ConfigStoreFactory.getConfigStore(conn, true).acquireSiteWorkflowLock(100L));
		store.releaseSiteWorkflowLock();
		// After release, the lock can be taken again.
		store.acquireSiteWorkflowLock(0L);
		store.releaseSiteWorkflowLock();
	}

	@Test
	public void connectionsCompareByTypeLocationAndSecret() throws Exception {
		ConfigStoreConnection fs = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
		fs.setConfigStoreClass(FSConfigPersistence.class.getName());
		fs.setConnectionString("store");
		ConfigStoreConnection azure = new ConfigStoreConnection(ConfigStoreType.AZURE);
		azure.setConfigStoreClass(FSConfigPersistence.class.getName());
		azure.setConnectionString("store");
		// Connections with the same class and location but different types are unequal, and so is
		// a bare connection of the same type.
		assertFalse(fs.equals(azure));
		assertFalse(fs.equals(new ConfigStoreConnection(ConfigStoreType.FILESYSTEM)));

		azure.setConnectionSecret("secret");
		ConfigStoreConnection azure2 = new ConfigStoreConnection(ConfigStoreType.AZURE);
		azure2.setConnectionString("STORE");
		azure2.setConnectionSecret("secret");
		// Location comparison ignores case in the connection string but needs the same secret, and
		// a different type never matches.
		assertTrue(azure.isSameLocation(azure2));
		azure2.setConnectionSecret("other");
		assertFalse(azure.isSameLocation(azure2));
		assertFalse(azure.isSameLocation(fs));
	}

	@Test
	public void superUserAndKeystoreBackupAreKeptByTheSite() throws Exception {
		ConfigStoreConnection conn = ConfigStoreFactory.getDefaultConnection(true);
		new ServerConfigStore().createSite(conn, new User("admin", "secret"));
		ConfigStore store = ConfigStoreFactory.getConfigStore(conn, true);
		assertEquals("admin", store.getSuperUser().getUsername());
		String digest = store.getSuperUser().getPassword();
		// The stored password is a 64-character digest that doesn't contain the plain text.
		assertEquals(64, digest.length());
		assertFalse(digest.contains("secret"));

		ServerMachine machine = new ServerMachine("m1", null);
		assertFalse(store.checkIfKeystoreBackupExists(machine));
		// A file in the local certificate folder stands for the machine's keystore.
		File local = new File(CertificateManager.LOCAL_CERT_DIR_PATH, "keystore.test");
		local.getParentFile().mkdirs();
		try {
			Files.write(local.toPath(), "one".getBytes("UTF-8"));
			// Syncing with false copies the local files up to the store, which creates m1's
			// backup.
			store.syncKeyStoreAndCertsWithConfigStore("m1", false);
			assertTrue(store.checkIfKeystoreBackupExists(machine));
			Files.write(local.toPath(), "two".getBytes("UTF-8"));
			// Syncing with true restores the store copy over the local file, so "two" gives way to
			// "one".
			store.syncKeyStoreAndCertsWithConfigStore("m1", true);
			assertEquals("one", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
		} finally {
			// Removed in finally so that later tests don't see the file.
			local.delete();
		}
	}
}
