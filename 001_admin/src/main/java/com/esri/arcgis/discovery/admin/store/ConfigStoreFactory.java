/*
 * Manages the config store connection file kept in the etc directory from PathFinder, and builds
 * ServerConfigStore instances from it. Every file path is the etc directory joined with one entry
 * of the fileNames table, and different methods use different entries: existence checks, reads,
 * writes and deletes each pick their own index, with separate entries for the upgrade variants.
 * Store factories create a new ServerConfigStore on each call and connect it only when the caller
 * asks, so unconnected stores can be returned.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

public class ConfigStoreFactory {

	public static boolean enabled;

	public static final String CONFIG_STORE_CONN_FILE = "";

	public static final String CONFIG_STORE_CONN_FILE_UPGRADE = "";

	// Connection file names under the etc directory, kept encoded in the class
	private static final String[] fileNames = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")};

	/**
	 * Reverses an XOR mask that cycles through five keys by character position, so index 7 uses
	 * the key for i % 5 == 2. An empty input returns an empty string. The result is interned, so
	 * equal names share one String instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 93;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 59;
					break;
				case 3:
					key = 42;
					break;
				default:
					key = 82;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Any failure, including one from PathFinder, yields false, so a caller cannot tell an error
	 * from an absent file.
	 */
	public static boolean isConnected() {
		try {
			File connFile = new File(PathFinder.getEtcDir(true)
					+ File.separator
					+ fileNames[3]);
			if (!connFile.exists())
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks fileNames entry 1, and maps every exception to false, as isConnected does.
	 */
	public static boolean isUpgradeRequired() {
		try {
			File connFile = new File(PathFinder.getEtcDir(true)
					+ File.separator
					+ fileNames[1]);
			return connFile.exists();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds a filesystem connection in memory only; when create is true it is passed on to
	 * PathFinder, and nothing is written to etc here.
	 */
	public static ConfigStoreConnection getDefaultConnection(boolean create) throws Exception {
		String defaultConfigStoreDir = PathFinder.getDefaultConfigStoreDir(
				create);
		ConfigStoreConnection connection = new ConfigStoreConnection(
				ConfigStoreType.FILESYSTEM);
		connection.setConfigStoreClass(FSConfigPersistence.class.getName());
		connection
				.setConnectionString(defaultConfigStoreDir);
		return connection;
	}

	/**
	 * Passes true to getDefaultConnection, then saves the result through the normal write path
	 * (entry 4).
	 */
	public static void createDefaultConnection() throws Exception {
		writeConfigStoreConnection(getDefaultConnection(true));
	}

	/**
	 * Only builds the connection object from entry 7's path and does not connect to any store.
	 */
	public static ConfigStoreConnection getConfigStoreConnection() throws Exception {
		String connFilePath = PathFinder.getEtcDir(true)
				+ File.separator
				+ fileNames[7];
		return new ConfigStoreConnection(
				connFilePath);
	}

	/**
	 * Builds the connection from entry 5 instead of entry 7; otherwise the same as
	 * getConfigStoreConnection.
	 */
	public static ConfigStoreConnection getConfigStoreConnectionForUpgrade() throws Exception {
		String connFilePath = PathFinder.getEtcDir(true)
				+ File.separator
				+ fileNames[5];
		return new ConfigStoreConnection(
				connFilePath);
	}

	/**
	 * Each of these path getters reads a fresh connection object on every call, so a rewritten
	 * file is seen at once.
	 */
	public static String getLocalRepositoryPath() throws Exception {
		return getConfigStoreConnection()
				.getLocalRepositoryPath();
	}

	public static String getLocalInputDirPath() throws Exception {
		return getConfigStoreConnection()
				.getLocalInputDirPath();
	}

	public static String getLocalServerDirPath() throws Exception {
		return getConfigStoreConnection()
				.getLocalServerDirPath();
	}

	public static String getLocalTempDirPath() throws Exception {
		return getConfigStoreConnection()
				.getLocalTempDirPath();
	}

	/**
	 * Returns quietly if the file is absent; a failed delete raises an exception whose message
	 * carries the full path.
	 */
	public static void deleteConfigStoreConnection() throws Exception {
		String connFilePath = PathFinder.getEtcDir(true)
				+ File.separator
				+ fileNames[0];
		File connFile = new File(connFilePath);
		if (!connFile.exists())
			return;
		boolean deleted = connFile.delete();
		if (!deleted)
			throw new Exception(
					AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR
							.params(new Object[]{connFilePath})
							.message());
	}

	public static void deleteConfigStoreConnectionForUpgrade() throws Exception {
		String connFilePath = PathFinder.getEtcDir(true)
				+ File.separator
				+ fileNames[2];
		File connFile = new File(connFilePath);
		if (!connFile.exists())
			return;
		boolean deleted = connFile.delete();
		if (!deleted)
			throw new Exception(
					AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR
							.params(new Object[]{connFilePath})
							.message());
	}

	/**
	 * Args.checkForNull runs before any path is built, and the etc directory is resolved with true
	 * just as in the readers.
	 */
	public static void writeConfigStoreConnection(ConfigStoreConnection storeConn) throws Exception {
		Args.checkForNull(new Object[]{storeConn});
		storeConn
				.writeToFile(PathFinder.getEtcDir(true)
						+ File.separator
						+ fileNames[4]);
	}

	public static void writeConfigStoreConnectionForUpgrade(ConfigStoreConnection storeConn) throws Exception {
		Args.checkForNull(new Object[]{storeConn});
		storeConn
				.writeToFile(PathFinder.getEtcDir(true)
						+ File.separator
						+ fileNames[6]);
	}

	public static ConfigStore validate(ConfigStoreConnection storeConn) throws Exception {
		return validate(storeConn,
				true);
	}

	/**
	 * Validation always runs before connecting, so an invalid connection throws before any connect
	 * attempt; with connect false the store comes back validated but unconnected.
	 */
	public static ConfigStore validate(ConfigStoreConnection storeConn,
									   boolean connect) throws Exception {
		ConfigStore store = new ServerConfigStore();
		store.validate(storeConn);
		if (connect)
			store.connect(storeConn);
		return store;
	}

	/**
	 * Runs only the validation that skips the site stamp; the store is discarded and never
	 * connected.
	 */
	public static void validateWithoutSiteStamp(ConfigStoreConnection storeConn) throws Exception {
		ConfigStore store = new ServerConfigStore();
		store.validateWithoutSiteStamp(storeConn);
	}

	public static ConfigStore getConfigStore() throws Exception {
		return getConfigStoreEx(true);
	}

	/**
	 * The connection is read even when doConnect is false, so a store is only returned after that
	 * read has succeeded.
	 */
	public static ConfigStore getConfigStoreEx(boolean doConnect) throws Exception {
		ConfigStoreConnection configStoreConnection = getConfigStoreConnection();
		ConfigStore store = new ServerConfigStore();
		if (doConnect)
			store.connect(configStoreConnection);
		return store;
	}

	/**
	 * Defaults isCacheMode to true.
	 */
	public static ConfigStore getConfigStore(ConfigStoreConnection conn,
											 boolean connect) throws Exception {
		return getConfigStore(conn, connect,
				true);
	}

	public static ConfigStore getConfigStore(ConfigStoreConnection conn,
											 boolean connect,
											 boolean isCacheMode) throws Exception {
		// isCacheMode matters only when connect is true; otherwise the store is returned without a
		// connection.
		ConfigStore store = new ServerConfigStore();
		if (connect)
			store.connect(conn,
					isCacheMode);
		return store;
	}
}
