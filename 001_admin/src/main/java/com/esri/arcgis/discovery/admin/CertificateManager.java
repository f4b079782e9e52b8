/*
 * Manages the machine's certificate files under the etc folder. The key store password is written
 * encrypted with Cryptographer and read back decrypted. importCertificateToJREKeyStore uses that
 * password to write a trust store made of the JRE's certificates plus the folder's certificate
 * files, then points the JVM's default SSL settings at it. The HTTPS protocol and cipher suite
 * getters read the site's security configuration and fall back to admin property defaults.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * The machine's certificates: the folder that holds them and the key store, the key store's password (kept
 * encrypted in its own file), the trust store the server's outgoing HTTPS calls use, and the HTTPS protocols and
 * cipher suites of the site.
 */
public class CertificateManager {

	public static final String LOCAL_CERT_DIR_PATH = PathFinder.getEtcDir(false) + File.separator + "certificates";
	public static final String KEYSTORE_PASS_FILE_PATH = LOCAL_CERT_DIR_PATH + File.separator + "keystore.pass";
	private static final String TRUST_STORE_PATH = LOCAL_CERT_DIR_PATH + File.separator + "truststore.p12";

	/**
	 * Stores the key store's password, encrypted.
	 */
	public static void putKeystorePassword(String password) throws AdminException {
		try {
			// Creates the certificates folder first, so the write doesn't fail on a machine where
			// it doesn't exist yet.
			new File(LOCAL_CERT_DIR_PATH).mkdirs();
			Files.write(new File(KEYSTORE_PASS_FILE_PATH).toPath(),
					new Cryptographer().encryptWithPrefix(password).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * @return the key store's password, or null if none is stored.
	 */
	public static String getKeystorePassword() throws AdminException {
		File file = new File(KEYSTORE_PASS_FILE_PATH);
		if (!file.exists())
			return null;
		try {
			// Trims the file's text before decrypting, so surrounding whitespace such as a
			// trailing newline doesn't reach the decryption.
			return new Cryptographer().decryptWithPrefix(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Adds the certificates of the certificates folder (.cer, .crt, .pem) to a copy of the JRE's trusted
	 * certificates, and makes that copy the trust store of this JVM.
	 */
	public static void importCertificateToJREKeyStore() throws Exception {
		char[] password = String.valueOf(getKeystorePassword()).toCharArray();
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		// The JRE's cacerts file under java.home is the base; it is loaded with a null password,
		// which KeyStore.load accepts by skipping the integrity check.
		File jreStore = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
		try (InputStream in = new FileInputStream(jreStore)) {
			trustStore.load(in, null);
		}
		// Case-insensitive match on the whole name: "root.CRT" matches, "root.crt.bak" does not.
		// listFiles gives null when the folder is missing, and the loop below treats that as no
		// files.
		File[] files = new File(LOCAL_CERT_DIR_PATH).listFiles((dir, name) -> name.matches("(?i).*\\.(cer|crt|pem)"));
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (int i = 0; files != null && i < files.length; i++) {
			try (InputStream in = new FileInputStream(files[i])) {
				// One file may hold several certificates. Each alias is the file name plus the
				// store's current size, so with 140 entries the first certificate of root.crt
				// takes "root.crt-140" and the second "root.crt-141".
				for (Certificate certificate : factory.generateCertificates(in))
					trustStore.setCertificateEntry(files[i].getName() + "-" + trustStore.size(), certificate);
			}
		}
		// Overwrites the trust store file on every call; the password protecting it is the stored
		// key store password.
		try (OutputStream out = new FileOutputStream(TRUST_STORE_PATH)) {
			trustStore.store(out, password);
		}
		System.setProperty("javax.net.ssl.trustStore", TRUST_STORE_PATH);
		System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	/**
	 * @param store the config store to read the site's security configuration from; null for the site's own.
	 * @return the HTTPS protocols of the site, or the default ones if the site has none.
	 */
	public static String getHttpsProtocolsFromConfigStoreOrDefault(ConfigStore store) {
		SecurityConfig config = securityConfig(store);
		String protocols = (config == null) ? null : config.getHttpsProtocols();
		return (protocols == null || protocols.isEmpty()) ? AdminProperties.get(AdminProperties.DEFAULT_HTTPS_PROTOCOLS) : protocols;
	}

	/**
	 * @param store the config store to read the site's security configuration from; null for the site's own.
	 * @return the cipher suites of the site, or the default ones if the site has none.
	 */
	public static String getCipherSuitesFromConfigStoreOrDefault(ConfigStore store) {
		SecurityConfig config = securityConfig(store);
		String suites = (config == null) ? null : config.getCipherSuites();
		return (suites == null || suites.isEmpty()) ? AdminProperties.get(AdminProperties.DEFAULT_CIPHER_SUITES) : suites;
	}

	/**
	 * Any failure, including having no site connection, yields null, so both getters fall back to
	 * the admin property defaults.
	 */
	private static SecurityConfig securityConfig(ConfigStore store) {
		try {
			return ((store != null) ? store : ConfigStoreFactory.getConfigStore()).getSecurityConfig();
		} catch (Exception e) {
			return null;
		}
	}
}
