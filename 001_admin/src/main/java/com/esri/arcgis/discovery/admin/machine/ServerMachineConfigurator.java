/*
 * Reads, writes and deletes the local machine's configuration as a UTF-8 JSON file,
 * machine-config.json, in the etc folder that PathFinder gives; I/O failures surface as
 * AdminException.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the configuration of the local machine in a file under the etc folder.
 */
public class ServerMachineConfigurator {

	static final String MACHINE_CONFIG_FILE = "machine-config.json";

	/**
	 * Reading and deleting pass false to getEtcDir, while saving passes true.
	 */
	private static File getConfigFile() {
		return new File(PathFinder.getEtcDir(false), MACHINE_CONFIG_FILE);
	}

	/**
	 * @return the local machine's configuration, or null if the machine has none
	 */
	public static ServerMachineConfig getServerMachineConfig() throws AdminException {
		File file = getConfigFile();
		// A missing file, or a folder of that name, means no configuration rather than an error.
		if (!file.isFile()) {
			return null;
		}
		try {
			return ServerMachineConfig.fromJSONString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	static void saveServerMachineConfig(ServerMachineConfig config) throws AdminException {
		try {
			File etc = new File(PathFinder.getEtcDir(true));
			Files.write(new File(etc, MACHINE_CONFIG_FILE).toPath(),
					ServerMachineConfig.toJSON(config).toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	public static void deleteMachineConfig() {
		// The result of delete is not checked, so calling this with no file present does nothing.
		getConfigFile().delete();
	}
}
