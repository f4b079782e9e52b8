package com.esri.arcgis.discovery.admin.rediscovery;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ServerConfigStore;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Files;

/** A site in a temporary server home. */
class RediscoverySite {
	final File home;
	final ConfigStoreConnection conn;

	RediscoverySite(File home) throws Exception {
		this.home = home;
		System.setProperty(PathFinder.HOME_PROPERTY, home.getPath());
		conn = ConfigStoreFactory.getDefaultConnection(true);
		new ServerConfigStore().createSite(conn);
		// the connection file's name is blanked, so the site manager can't connect itself: hand its managers the store
		ConfigStore store = ConfigStoreFactory.getConfigStore(conn, true);
		SiteManager siteManager = SiteManager.getInstance();
		siteManager.getServiceManager().initialize(store, siteManager);
		siteManager.getSystemManager().initialize(store, siteManager);
		new File(PathFinder.getArcGISLibDir(true)).mkdirs();
	}

	/** Adds a started service; its settings are given as JSON members (e.g. "maxWaitTime":5). */
	Service addService(String folder, String name, String type, String settings) throws Exception {
		Service service = Service.fromJSONString("{\"serviceName\":\"" + name + "\",\"type\":\"" + type + "\""
				+ (settings.isEmpty() ? "" : "," + settings) + "}");
		SiteManager.getInstance().getServiceManager().createService(folder, service, true);
		return service;
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
