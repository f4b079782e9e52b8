/*
 * Builds a TestSite in the test's temporary folder and registers each added service in two places:
 * the site's config store and the static ServiceConfigurationWrapper cache. Tests make one site
 * per test, then call addService and write to lay down the services and files they need.
 */
package com.esri.arcgis.discovery.admin.rediscovery;

import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.nodeagent.NodeAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.rules.TemporaryFolder;

/**
 * A test site (see TestSite) in a server home laid down by the node agent. The name of the config store connection file is
 * blanked, so the site manager never connects to it: services are handed to the actors through the service
 * configuration cache.
 */
class RediscoverySite extends TestSite {

	RediscoverySite(TemporaryFolder tmp) throws Exception {
		super(tmp);
		new NodeAgent(new Properties()); // lays down the lib folder and the catalog's WSDL template
	}

	/** A started service of the site, known to the actors; its settings are JSON members (e.g. "maxWaitTime":5). */
	Service addService(String folder, String name, String type, String settings) throws Exception {
		// The JSON is assembled by hand, with settings spliced in after a comma only when
		// non-empty; addService("", "roads", "MapServer", "") yields
		// {"serviceName":"roads","type":"MapServer","configuredState":"STARTED"}.
		Service service = Service.fromJSONString("{\"serviceName\":\"" + name + "\",\"type\":\"" + type + "\""
				+ (settings.isEmpty() ? "" : "," + settings) + ",\"configuredState\":\"STARTED\"}");
		// Both registrations are needed: the store answers site lookups and the wrapper answers
		// the actors.
		store.putService(folder, service);
		ServiceConfigurationWrapper.addService(folder, name, type, service);
		return service;
	}

	static void write(File file, String text) throws Exception {
		// Parent folders are created first, so callers can write nested paths such as
		// conf/service.json in one call; an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
