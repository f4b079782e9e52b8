/*
 * Derives every server folder and file path from one home folder. The home is resolved anew on
 * each call from a system property, so a change to that property affects later calls. All paths
 * come from one private builder that appends name segments and creates the folders when asked; the
 * getters without a create flag never touch the disk.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Finds the folders of this server. The server home is the folder named by the system property
 * {@value #HOME_PROPERTY} (default: a folder "discovery" in the user's home); every other folder lives under it.
 * Methods with a <code>create</code> flag create the folder when the flag is set.
 */
public class PathFinder {
	public static final String HOME_PROPERTY = "discovery.home";

	public static String getArcGISHomeDir() {
		// A blank property counts as unset. For example, a value of only spaces falls back to the
		// user home plus discovery.
		String home = System.getProperty(HOME_PROPERTY);
		if (home == null || home.trim().isEmpty()) {
			home = System.getProperty("user.home") + File.separator + "discovery";
		}
		// The path is made absolute against the working directory, so a relative property still
		// yields a full path.
		return new File(home).getAbsolutePath();
	}

	private static String dir(boolean create, String... names) {
		File f = new File(getArcGISHomeDir());
		for (String name : names) {
			f = new File(f, name);
		}
		if (create) {
			// mkdirs also creates missing parents, and its result is ignored. The path is returned
			// whether the folder already existed, was created or could not be made.
			f.mkdirs();
		}
		return f.getPath();
	}

	public static String getEtcDir(boolean create) {
		return dir(create, "etc");
	}

	public static String getDefaultLogHomeDir() {
		return dir(false, "logs");
	}

	public static String getDefaultStatsDir() {
		return dir(false, "stats");
	}

	public static String getDefaultConfigStoreDir(boolean create) {
		return dir(create, "config-store");
	}

	public static String getDefaultLocalRepositoryDir(boolean create) {
		return dir(create, "local");
	}

	public static String getRuntimeDir(boolean create) {
		return dir(create, "runtime");
	}

	public static String getPidsDir(boolean create) {
		return dir(create, "pids");
	}

	public static String getRelationalTypesDir(boolean create) {
		return dir(create, "relational-types");
	}

	public static String getArcGISLibDir(boolean create) {
		return dir(create, "framework", "lib");
	}

	public static String getArcGISServerLibDir(boolean create) {
		return dir(create, "framework", "lib", "server");
	}

	/** The folder of the type-registration files (service types, extension types, providers). */
	public static String getTypesDir(boolean create) {
		return dir(create, "framework", "types");
	}

	public static String getWebServerHomeDir(boolean create) {
		return dir(create, "framework", "webserver");
	}

	public static String getXmlSchemaDir() {
		return dir(false, "framework", "xmlschema");
	}

	public static String getPathToPkillExe() {
		// The file name follows the platform, e.g. framework/bin/pkill.exe on Windows. This is
		// only a path and the file need not exist; ProcessUtil.kill checks that before using it.
		return dir(false, "framework", "bin", OSUtil.isWindows() ? "pkill.exe" : "pkill");
	}

	public static String getLogConfigFilePath() {
		return dir(false, "etc", "log-config.json");
	}

	/** The file that lists the driver files of unregistered relational types, deleted when the server stops. */
	public static String getUnregisteredDriverFileName() {
		return dir(false, "relational-types", "unregistered-drivers.txt");
	}
}
