/*
 * Sets up HTTPS on this machine. validateKeyStore makes or checks a PKCS12 key store in the
 * certificates folder, using the password CertificateManager keeps. enableSSLLocal edits the web
 * server's server.xml connectors to use that store, writes the file back and can start the web
 * server.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.WebServerUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * HTTPS of this machine: its key store (in the certificates folder, opened with the stored key store password) and
 * the connectors of its web server (<code>conf/server.xml</code> in the web server home; a connector with
 * <code>SSLEnabled="true"</code> serves HTTPS).
 */
public class SSLManager {

	private static final String KEYSTORE_FILE_PATH = CertificateManager.LOCAL_CERT_DIR_PATH + File.separator + "keystore.p12";
	/**
	 * Port of a new HTTPS connector when the first HTTP connector has no redirectPort attribute.
	 */
	private static final String DEFAULT_HTTPS_PORT = "6443";

	/**
	 * Makes sure the machine's key store opens with the stored password; a machine without one gets a key store
	 * with a self-signed certificate under the machine's name (made with the JDK's keytool).
	 */
	public static void validateKeyStore(ServerMachine machine) throws AdminException {
		String password = CertificateManager.getKeystorePassword();
		// With no stored password, the error message is the password file's path.
		if (password == null)
			throw new AdminException(CertificateManager.KEYSTORE_PASS_FILE_PATH);
		File keyStore = new File(KEYSTORE_FILE_PATH);
		try {
			// A key store is generated only when the file is missing; an existing one is kept and
			// only checked below.
			if (!keyStore.exists()) {
				keyStore.getParentFile().mkdirs();
				// Uses keytool from the running JRE; the certificate is a 2048-bit RSA key valid
				// for 3650 days, with its alias and name taken from the machine's name.
				ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
						"-genkeypair", "-alias", machine.getMachineName(), "-keyalg", "RSA", "-keysize", "2048",
						"-dname", "CN=" + machine.getMachineName(), "-validity", "3650", "-storetype", "PKCS12",
						"-keystore", keyStore.getPath(), "-storepass:env", "KEYSTORE_PASS", "-keypass:env", "KEYSTORE_PASS");
				// The ":env" options make keytool read both passwords from this environment
				// variable instead of from an argument.
				keytool.environment().put("KEYSTORE_PASS", password);
				Process process = keytool.redirectErrorStream(true).start();
				// Reads all merged output before waitFor, so keytool can't stall on a full output
				// pipe; on a non-zero exit the output becomes the error message.
				String output = new String(process.getInputStream().readAllBytes());
				if (process.waitFor() != 0)
					throw new AdminException(output);
			}
			// Opening the store with the password is the check: a wrong password or a damaged file
			// throws, and the error is wrapped in AdminException.
			KeyStore.getInstance(keyStore, password.toCharArray());
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Sets the web server's connectors: an HTTPS one with the machine's key store, certificate, protocols and cipher
	 * suites when HTTPS is on (none when off; it turns plain when no other is left), and the plain HTTP ones kept only
	 * when HTTP is on too.
	 * HSTS is not a connector setting and is left to the web application.
	 */
	public static void enableSSLLocal(boolean httpsEnabled, String certAlias, ServerMachine machine, boolean startWebServer,
			boolean httpEnabled, boolean hstsEnabled, String protocols, String cipherSuites) throws AdminException {
		String webServerHome = PathFinder.getWebServerHomeDir(false);
		File config = new File(new File(webServerHome, "conf"), "server.xml");
		try {
			Document doc = XMLUtil.openXMLDocument(config.getPath());
			NodeList nodes = doc.getElementsByTagName("Connector");
			List<Element> http = new ArrayList<Element>();
			Element https = null;
			for (int i = 0; i < nodes.getLength(); i++) {
				Element connector = (Element) nodes.item(i);
				// Connectors are split by the SSLEnabled attribute; if several have it, the last
				// one found is the one used.
				if ("true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")))
					https = connector;
				else
					http.add(connector);
			}
			if (!httpsEnabled) {
				// When the HTTPS connector is the only one, its SSL attributes are stripped, so it
				// serves plain HTTP on the same port rather than leaving the server with no
				// connector.
				if (https != null && http.isEmpty()) {
					for (String name : new String[] { "SSLEnabled", "scheme", "secure", "keystoreFile", "keystoreType", "keystorePass", "keyAlias", "sslEnabledProtocols", "ciphers" })
						https.removeAttribute(name);
				} else if (https != null)
					https.getParentNode().removeChild(https);
			} else {
				if (https == null) {
					// A new HTTPS connector needs an HTTP one to take its port from and to be
					// placed after.
					if (http.isEmpty())
						throw new AdminException(config.getPath());
					https = doc.createElement("Connector");
					// getAttribute returns an empty string when the attribute is absent, so
					// redirectPort="8443" gives port 8443 and no redirectPort gives 6443.
					String port = http.get(0).getAttribute("redirectPort");
					https.setAttribute("port", port.isEmpty() ? DEFAULT_HTTPS_PORT : port);
					https.setAttribute("SSLEnabled", "true");
					https.setAttribute("scheme", "https");
					https.setAttribute("secure", "true");
					// insertBefore with a null next sibling appends, so the new connector lands
					// right after the first HTTP connector even when that one is last.
					http.get(0).getParentNode().insertBefore(https, http.get(0).getNextSibling());
				}
				https.setAttribute("keystoreFile", KEYSTORE_FILE_PATH);
				https.setAttribute("keystoreType", "PKCS12");
				https.setAttribute("keystorePass", CertificateManager.getKeystorePassword());
				// A null or empty value removes the attribute, leaving the web server's own
				// default in place.
				setOrRemove(https, "keyAlias", certAlias);
				setOrRemove(https, "sslEnabledProtocols", protocols);
				setOrRemove(https, "ciphers", cipherSuites);
				// Plain connectors are removed only in the HTTPS branch; turning HTTPS off never
				// removes them.
				if (!httpEnabled) {
					for (Element connector : http)
						connector.getParentNode().removeChild(connector);
				}
			}
			// Writes the edited DOM back over server.xml; nothing is written if any step above
			// threw.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(config));
			if (startWebServer)
				WebServerUtil.startServer(webServerHome);
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	private static void setOrRemove(Element element, String name, String value) {
		if (value == null || value.isEmpty())
			element.removeAttribute(name);
		else
			element.setAttribute(name, value);
	}
}
