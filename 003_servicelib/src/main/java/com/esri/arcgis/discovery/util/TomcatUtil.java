/*
 * Reads the web server's conf/server.xml to find the HTTPS connectors. From them it derives a
 * count, a port, a flat attribute map and HTTPS forms of URLs. Every public method re-reads the
 * file through one private scan, so results reflect the file at the time of the call. A missing or
 * unparsable file counts as having no HTTPS connector, which gives 0, -1 or an empty map.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the HTTPS set-up of the web server from its configuration, <code>conf/server.xml</code> in the web server
 * home: a connector is an HTTPS one when it has <code>SSLEnabled="true"</code>.
 */
public class TomcatUtil {
	private static List<Element> sslConnectors(String webServerHome) {
		List<Element> connectors = new ArrayList<Element>();
		File config = new File(new File(webServerHome, "conf"), "server.xml");
		if (!config.isFile()) {
			return connectors;
		}
		try {
			Document doc = XMLUtil.openXMLDocument(config.getPath());
			// Searches the whole document in order, so nested connectors count and the first one
			// in the file comes first.
			NodeList nodes = doc.getElementsByTagName("Connector");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element connector = (Element) nodes.item(i);
				// Case is ignored, so "TRUE" also counts. An absent attribute reads as an empty
				// string and does not count.
				if ("true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"))) {
					connectors.add(connector);
				}
			}
		} catch (Exception e) {
			// an unreadable configuration has no HTTPS connector
		}
		return connectors;
	}

	/** The number of HTTPS connectors. */
	public static int isSSLEnabled(String webServerHome) {
		return sslConnectors(webServerHome).size();
	}

	/** The port of the first HTTPS connector; -1 when there is none. */
	public static int getHttpsPortNumber(String webServerHome) {
		List<Element> connectors = sslConnectors(webServerHome);
		try {
			// A missing port attribute is an empty string, which fails to parse and gives -1, just
			// like a non-number.
			return connectors.isEmpty() ? -1 : Integer.parseInt(connectors.get(0).getAttribute("port").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The attributes of the first HTTPS connector and of the elements inside it (empty when there is none). */
	public static Map<String, String> getSSLConfig(String webServerHome) {
		Map<String, String> config = new LinkedHashMap<String, String>();
		List<Element> connectors = sslConnectors(webServerHome);
		if (!connectors.isEmpty()) {
			addAttributes(connectors.get(0), config);
		}
		return config;
	}

	private static void addAttributes(Element element, Map<String, String> config) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			// Child elements are added after the connector's own attributes, so a nested attribute
			// with the same name replaces the connector's value.
			config.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				addAttributes((Element) children.item(i), config);
			}
		}
	}

	/** The URL with scheme https and the web server's HTTPS port (the default port when it has none). */
	public static String convertToHttpsURL(String url) {
		try {
			URI uri = new URI(url);
			int port = getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
			// A port of -1 leaves the port out, so the https default applies. User info, path,
			// query and fragment are carried over.
			return new URI("https", uri.getUserInfo(), uri.getHost(), port, uri.getPath(), uri.getQuery(),
					uri.getFragment()).toString();
		} catch (Exception e) {
			// When the URL cannot be parsed, only a leading http: (in any case) is rewritten, and
			// any port it names is kept.
			return url.replaceFirst("^(?i)http:", "https:");
		}
	}
}
