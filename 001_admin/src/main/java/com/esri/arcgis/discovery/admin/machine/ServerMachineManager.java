/*
 * Works on the site's machine records in the configuration store: each machine has a
 * ServerMachineConfig and a ServerMachine entry under the same name, and the local machine also
 * keeps its config in a file through ServerMachineConfigurator. Registration and renaming write
 * both entries, lookups that must succeed go through requireMachine, and status pairs the stored
 * configured state with a live TCP connect to the admin URL.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.StoreResourceManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Manages the machines of the site: registration, renaming, synchronisation flags and status.
 */
public class ServerMachineManager extends StoreResourceManager {

	/**
	 * Bounds the connect attempt in isReachable, in milliseconds, so an unreachable machine's
	 * status comes back in about two seconds.
	 */
	static final int PROBE_TIMEOUT_MILLIS = 2000;

	/**
	 * Adds a machine to the site and, when it is this machine, keeps its configuration locally.
	 */
	public void registerServerMachine(ServerMachineConfig config, boolean isLocalMachine) throws AdminException {
		configStore.putServerMachineConfig(config);
		// The new entry gets the default STARTED state and synchronize false.
		configStore.putServerMachine(new ServerMachine(config.getMachineName(), config.getAdminURL()));
		if (isLocalMachine) {
			// The store is written first, so a failure here leaves the machine registered.
			ServerMachineConfigurator.saveServerMachineConfig(config);
		}
	}

	public ServerMachine[] getAllServerMachines() throws AdminException {
		return configStore.getAllServerMachines();
	}

	/**
	 * @return the registered machine, or null if the site has no machine of that name
	 */
	public ServerMachine getServerMachine(String machineName) throws AdminException {
		return configStore.getServerMachine(machineName);
	}

	/**
	 * @return the machines whose configured state is started, by name
	 */
	public Map<String, ServerMachine> getAvailableServerMachines() throws AdminException {
		Map<String, ServerMachine> machines = new LinkedHashMap<String, ServerMachine>();
		for (ServerMachine machine : getAllServerMachines()) {
			// Only the stored state counts, no machine is probed, and the LinkedHashMap keeps the
			// store's order.
			if (machine.getConfiguredState() == State.STARTED) {
				machines.put(machine.getMachineName(), machine);
			}
		}
		return machines;
	}

	public void setSynchronizeFlag(boolean synchronize, String machineName, String reason) throws AdminException {
		ServerMachine machine = requireMachine(machineName);
		machine.setSynchronize(synchronize);
		configStore.putServerMachine(machine);
	}

	public void renameServerMachine(String oldName, String newName) throws AdminException {
		ServerMachine machine = requireMachine(oldName);
		ServerMachineConfig config = configStore.getServerMachineConfig(oldName);
		ServerMachineConfig renamedConfig = new ServerMachineConfig(newName, config.getAdminURL());
		renamedConfig.setWebServerCertificateAlias(config.getWebServerCertificateAlias());
		// The renamed machine keeps its URL and synchronize flag but its configured state returns
		// to the default STARTED.
		ServerMachine renamed = new ServerMachine(newName, machine.getAdminURL());
		renamed.setSynchronize(machine.shouldSynchronize());
		// The new entries are written before the old machine is removed, so the machine is present
		// under some name at every step.
		configStore.putServerMachineConfig(renamedConfig);
		configStore.putServerMachine(renamed);
		configStore.removeServerMachine(oldName);
		ServerMachineConfig local = ServerMachineConfigurator.getServerMachineConfig();
		// The local file is rewritten when this machine is the one renamed, or when no local file
		// exists yet.
		if (local == null || oldName.equals(local.getMachineName())) {
			ServerMachineConfigurator.saveServerMachineConfig(renamedConfig);
		}
	}

	/**
	 * Drops what this machine holds of the site's configuration in memory, so that it is read again from the store.
	 */
	public void removeLocalCachedConfigurations() throws AdminException {
		configStore.clearCache();
	}

	/**
	 * @return the configured state kept by the site, and the real-time state: started when the machine's admin
	 *         URL accepts connections, stopped otherwise
	 */
	public Status getServerMachineStatus(String machineName) throws AdminException {
		ServerMachine machine = requireMachine(machineName);
		Status status = new Status();
		status.setConfiguredState(machine.getConfiguredState());
		// Started means a TCP connect to the admin URL's host and port succeeded within
		// PROBE_TIMEOUT_MILLIS; the service behind it is not asked.
		status.setRealTimeState(isReachable(machine.getAdminURL()) ? State.STARTED : State.STOPPED);
		return status;
	}

	private ServerMachine requireMachine(String machineName) throws AdminException {
		ServerMachine machine = configStore.getServerMachine(machineName);
		if (machine == null) {
			throw new AdminException(AgsadminLogCode.MACHINE_NOT_REGISTERED.params(machineName));
		}
		return machine;
	}

	private static boolean isReachable(String adminURL) {
		if (adminURL == null) {
			return false;
		}
		try {
			URL url = new URL(adminURL);
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(url.getHost(), port), PROBE_TIMEOUT_MILLIS);
				return true;
			}
		} catch (IOException e) {
			return false;
		}
	}
}
