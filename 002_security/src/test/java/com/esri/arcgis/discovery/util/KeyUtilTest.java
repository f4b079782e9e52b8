package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.security.Cryptographer;

public class KeyUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String saved;

	@Before
	public void setHome() {
		saved = System.getProperty(PathFinder.HOME_PROPERTY);
		System.setProperty(PathFinder.HOME_PROPERTY, tmp.getRoot().getPath());
	}

	@After
	public void restoreHome() {
		if (saved == null) {
			System.clearProperty(PathFinder.HOME_PROPERTY);
		} else {
			System.setProperty(PathFinder.HOME_PROPERTY, saved);
		}
	}

	@Test
	public void keysRoundTripAndStoredPasswordsAreToldFromPlainText() throws Exception {
		String marked = KeyUtil.encryptKey("db-secret", true);
		assertTrue(marked.startsWith(Cryptographer.PREFIX));
		assertEquals("db-secret", KeyUtil.decryptKey(marked));
		String bare = KeyUtil.encryptKey("db-secret", false);
		assertNotEquals("db-secret", bare);
		assertEquals("db-secret", KeyUtil.decryptKey(bare));

		File pass = new File(tmp.getRoot(), "keystore.pass");
		FileUtil.writeStringToFile(pass.getPath(), "plain-password", true);
		assertFalse(KeyUtil.isEncrypted(pass.getPath()));
		FileUtil.writeStringToFile(pass.getPath(), new Cryptographer().encrypt("plain-password"), true);
		assertTrue(KeyUtil.isEncrypted(pass.getPath()));
	}
}
