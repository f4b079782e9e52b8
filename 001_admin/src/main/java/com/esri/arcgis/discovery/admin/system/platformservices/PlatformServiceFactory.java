/*
 * One shared factory builds a platform service from its JSON config.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Creates the platform service that a JSON config names by its provider: the
 * Spark compute platform or the ZooKeeper synchronization service.
 */
public class PlatformServiceFactory {
	private static final PlatformServiceFactory INSTANCE = new PlatformServiceFactory();

	public static PlatformServiceFactory getInstance() {
		return INSTANCE;
	}

	public PlatformService create(final JSONObject config) {
		// A Spark instance is initialized just to read the provider. It is returned as it is when
		// the provider is Spark; otherwise a ZooKeeper is built from the same config.
		final PlatformService spark = new Spark();
		spark.initialize(config);
		final String provider = spark.getProvider();
		if (provider.equalsIgnoreCase(Spark.NAME)) {
			return spark;
		}
		if (provider.equalsIgnoreCase(ZooKeeper.NAME)) {
			final PlatformService zooKeeper = new ZooKeeper();
			zooKeeper.initialize(config);
			return zooKeeper;
		}
		// Providers are compared ignoring case; any other provider is rejected, with its name as
		// the message.
		throw new IllegalArgumentException(provider);
	}
}
