/*
 * Runs against a temporary home that is set as the home system property for the whole class and
 * cleared afterwards. It checks four things. The keystore password is stored encrypted and read
 * back. Key store validation passes repeatedly but fails once the stored password is replaced.
 * Enabling SSL on a minimal server.xml moves the server to the redirect port, and disabling it
 * removes the HTTPS port again.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSLManagerTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void setHome() {
		System.setProperty(PathFinder.HOME_PROPERTY, home.getRoot().getPath());
	}

	@AfterClass
	public static void clearHome() {
		System.clearProperty(PathFinder.HOME_PROPERTY);
	}

	@Test
	public void keyStoreOpensOnlyWithTheStoredPasswordAndServesHttps() throws Exception {
		// Confirms that the certificate folder resolves under the temporary home before anything
		// is written.
		assertTrue(CertificateManager.LOCAL_CERT_DIR_PATH.startsWith(home.getRoot().getPath()));
		CertificateManager.putKeystorePassword("secret-1");
		assertTrue(KeyUtil.isEncrypted(CertificateManager.KEYSTORE_PASS_FILE_PATH));
		assertEquals("secret-1", CertificateManager.getKeystorePassword());
		ServerMachine machine = new ServerMachine("host.test", "http://localhost:6080/admin");
		SSLManager.validateKeyStore(machine);
		// A second validation with the same password must also pass.
		SSLManager.validateKeyStore(machine);
		// Replacing the stored password makes the next validation throw AdminException.
		CertificateManager.putKeystorePassword("secret-2");
		try {
			SSLManager.validateKeyStore(machine);
			fail();
		} catch (AdminException expected) {
		}

		String webServerHome = PathFinder.getWebServerHomeDir(true);
		new File(webServerHome, "conf").mkdirs();
		// A minimal server.xml holding only an HTTP connector on 6080 that redirects to 6443.
		Files.writeString(new File(webServerHome, "conf/server.xml").toPath(), "<Server><Service>"
				+ "<Connector port=\"6080\" redirectPort=\"6443\"/></Service></Server>");
		SSLManager.enableSSLLocal(true, "host.test", machine, false, false, false, "TLSv1.2", null);
		assertEquals(6443, TomcatUtil.getHttpsPortNumber(webServerHome));
		assertEquals("host.test", TomcatUtil.getSSLConfig(webServerHome).get("keyAlias"));
		// After enabling, the HTTPS port is the former redirect port, the key alias is the machine
		// name passed in, and 6080 is gone from the file.
		assertFalse(Files.readString(new File(webServerHome, "conf/server.xml").toPath()).contains("6080"));
		SSLManager.enableSSLLocal(false, null, machine, false, true, false, null, null);
		// -1 reports that no HTTPS connector is left; the connector that remains on 6443 has no
		// other attributes.
		assertEquals(-1, TomcatUtil.getHttpsPortNumber(webServerHome));
		assertTrue(Files.readString(new File(webServerHome, "conf/server.xml").toPath()).contains("<Connector port=\"6443\"/>"));
	}
}
