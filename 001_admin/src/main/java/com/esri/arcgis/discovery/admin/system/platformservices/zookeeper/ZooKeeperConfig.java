/*
 * Writes and reads the local ZooKeeper server's config files and controls that server through its
 * owner. To create a config it asks the running ensemble of the other site machines for its server
 * lines, takes the next free id, and adds this machine to the list. It then writes myid, the
 * dynamic config and the static config. The cached server list is dropped whenever the dynamic
 * config is rewritten and is reloaded lazily from the newest config file. A local restart also
 * starts recovery for every compute platform service.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceType;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryNTimes;

/**
 * The files of the local ZooKeeper server of a site-wide ensemble (ZooKeeper
 * 3.5 dynamic reconfiguration): the static config (configFile, which the
 * server is started with), the dynamic config (zooCfgFile) with one <code>server.&lt;id&gt;=&lt;host&gt;:&lt;peer&gt;:&lt;election&gt;:&lt;role&gt;;&lt;host&gt;:&lt;client&gt;</code>
 * line per ensemble member, and the myid file in the data folder.
 */
public class ZooKeeperConfig {
	static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	private static final String SERVER_PREFIX = "server.";
	private static final String PARTICIPANT = "participant";
	private static final String OBSERVER = "observer";
	private static final int CONNECT_WAIT_SECONDS = 15;

	private final Path configFile;
	private final Path zooCfgFile;
	private final Path dataDir;
	private final int clientPort;
	private final ZooKeeper owner;
	/**
	 * Cached host names of the ensemble; null means they must be read again, which
	 * writeDynamicConfig forces.
	 */
	private String[] servers;
	/**
	 * Client held while joining an ensemble; set by getExternalConnectionForReconfig and closed by
	 * releaseExternalConnection.
	 */
	private CuratorFramework externalConnection;
	/**
	 * When the local server was last stopped, starting as the construction time; handed to
	 * recovery tasks on restart.
	 */
	private Calendar stopped = Calendar.getInstance();

	public ZooKeeperConfig(Path configFile, Path zooCfgFile, Path dataDir, int clientPort, ZooKeeper owner) {
		this.configFile = configFile;
		this.zooCfgFile = zooCfgFile;
		this.dataDir = dataDir;
		this.clientPort = clientPort;
		this.owner = owner;
	}

	/** Writes all files anew: this server joins the current ensemble (or starts one) under a new id. */
	public void createZooKeeperProperties() throws IOException {
		List<String> ensemble = readEnsembleOfOthers();
		// Ids start at 1 and go one past the highest listed id, so for servers 1 and 3 myid
		// becomes 4, and an empty ensemble gives 1.
		int myid = 1;
		for (ZooKeeperMachineInfo info : getMachineInfos(String.join("\n", ensemble))) {
			myid = Math.max(myid, Integer.parseInt(info.getMachineID()) + 1);
		}
		Files.createDirectories(dataDir);
		// myid must be written before getMyConfigLine, which reads the id back from this file.
		writeMyid(myid);
		// This machine is a voting participant only when no other ensemble answered; when it joins
		// a running ensemble it is listed as an observer.
		ensemble.add(getMyConfigLine(ensemble.isEmpty()));
		writeDynamicConfig(ensemble);
		writeZooCfg();
	}

	/**
	 * Rewrites the static config; the dynamic config is written anew when it does
	 * not list this machine or when the server restarts on its own
	 * (<code>notStarting</code>), as the running ensemble may have changed since.
	 */
	public void updateZooKeeperProperties(boolean notStarting) throws IOException {
		boolean listed = false;
		// A missing dynamic config reads as empty text, which lists nobody and so forces a full
		// rewrite below.
		for (ZooKeeperMachineInfo info : getMachineInfos(readIfExists(zooCfgFile))) {
			listed |= info.getMachineName().equalsIgnoreCase(getMyMachineName());
		}
		// Without myid no config line can be made, so the files are created anew under a fresh id.
		if (!listed || !Files.exists(dataDir.resolve("myid"))) {
			createZooKeeperProperties();
			return;
		}
		if (notStarting) {
			List<String> ensemble = readEnsembleOfOthers();
			// When no other server answers, the existing dynamic config is kept as it is.
			if (!ensemble.isEmpty()) {
				ensemble.add(getMyConfigLine(false));
				writeDynamicConfig(ensemble);
			}
		}
		writeZooCfg();
	}

	public String getMyMachineName() {
		return AGSIPUtil.getFQLocalHost();
	}

	/**
	 * A started client to the servers of the other site machines, or null when
	 * none of them answers (this machine is the first of the ensemble).
	 */
	public CuratorFramework getExternalConnectionForReconfig() {
		String connectString = getOthersConnectString();
		// With no other available machine there is nothing to join, so no client is made.
		if (connectString.isEmpty()) {
			return null;
		}
		CuratorFramework client = ZooKeeper.cfcFactory.newClient(connectString, 30000, 15000,
				new RetryNTimes(3, 1000), null);
		client.start();
		try {
			if (client.blockUntilConnected(CONNECT_WAIT_SECONDS, TimeUnit.SECONDS)) {
				// Left open for the caller, who must close it through releaseExternalConnection.
				externalConnection = client;
				return client;
			}
		} catch (InterruptedException e) {
			logger.debug(e);
		}
		// On timeout or interruption the client is closed, and null tells the caller it starts
		// alone.
		client.close();
		return null;
	}

	/** The config line of this server, as a voting participant or as an observer. */
	public String getMyConfigLine(boolean participant) throws IOException {
		String host = getMyMachineName();
		// For id 4 as an observer on hostA this gives
		// server.4=hostA:peer:election:observer;hostA:client, filled in with the owner's ports and
		// this client port.
		return SERVER_PREFIX + getMyID() + "=" + host + ":" + owner.getPeerPort() + ":"
				+ owner.getLeaderElectionPort() + ":" + (participant ? PARTICIPANT : OBSERVER) + ";" + host + ":"
				+ clientPort;
	}

	public int getMyID() throws IOException {
		// The text is trimmed, so a trailing newline is fine; a missing file or a non-number
		// throws.
		return Integer.parseInt(new String(Files.readAllBytes(dataDir.resolve("myid")), StandardCharsets.UTF_8)
				.trim());
	}

	public void incrementMyid() {
		try {
			// Failures are only logged, and the old id stays in the file.
			writeMyid(getMyID() + 1);
		} catch (IOException e) {
			logger.debug(e);
		}
	}

	/** The site stops the service: the local server is stopped. */
	public void shutdown() throws Exception {
		// The join connection is closed before the process is killed, so it does not outlive the
		// server.
		releaseExternalConnection();
		owner.killZooKeeperProcess(null);
	}

	/** The ensemble members listed in a ZooKeeper config text. */
	public List<ZooKeeperMachineInfo> getMachineInfos(String configText) {
		List<ZooKeeperMachineInfo> infos = new ArrayList<ZooKeeperMachineInfo>();
		for (String line : configText.split("\n")) {
			line = line.trim();
			int eq = line.indexOf('=');
			// Lines that do not start with server. or have no '=' are skipped, so empty text gives
			// an empty list.
			if (line.startsWith(SERVER_PREFIX) && eq > 0) {
				String address = line.substring(eq + 1);
				// The name is the text from '=' to the first ':', and the id is the text between
				// server. and '='. For example, server.2=hostA:p:e:participant;hostA:c gives hostA
				// and 2. A server line must have a ':' after its '='.
				infos.add(new ZooKeeperMachineInfo(address.substring(0, address.indexOf(':')),
						line.substring(SERVER_PREFIX.length(), eq)));
			}
		}
		return infos;
	}

	/** The host names of the ensemble's servers. */
	public synchronized String[] getServers() {
		if (servers == null) {
			reloadServers();
		}
		return servers;
	}

	public int getClientPort() {
		return clientPort;
	}

	/** Reloads the ensemble's servers from the newest dynamic config the local server wrote. */
	public synchronized void reloadServers() {
		List<String> names = new ArrayList<String>();
		// The candidates are the files in the static config's folder that FilePrefixFilter
		// accepts; listFiles gives null when the folder cannot be read.
		File[] files = configFile.toFile().getAbsoluteFile().getParentFile().listFiles(new FilePrefixFilter(this));
		List<File> candidates = new ArrayList<File>(Arrays.asList(files == null ? new File[0] : files));
		// Newest first, with the dynamic config appended last as a fallback.
		candidates.sort(Comparator.comparingLong(File::lastModified).reversed());
		candidates.add(zooCfgFile.toFile());
		for (File file : candidates) {
			if (!file.isFile()) {
				continue;
			}
			try {
				for (ZooKeeperMachineInfo info : getMachineInfos(readIfExists(file.toPath()))) {
					names.add(info.getMachineName());
				}
			} catch (IOException e) {
				logger.debug(e);
			}
			// The first file that names at least one server wins, and files that fail to read are
			// skipped; if none names a server, the list is empty.
			if (!names.isEmpty()) {
				break;
			}
		}
		servers = names.toArray(new String[names.size()]);
	}

	/** Releases the connection used to join the ensemble. */
	public void releaseExternalConnection() {
		if (externalConnection != null) {
			externalConnection.close();
			externalConnection = null;
		}
	}

	/** Stops the local server before its config is made anew. */
	public void stopLocalServer() {
		// The time is recorded before the kill, so it is set even when the kill fails.
		stopped = Calendar.getInstance();
		try {
			owner.killZooKeeperProcess(null);
		} catch (Exception e) {
			logger.debug(e);
		}
	}

	public void reinitialize() {
		try {
			createZooKeeperProperties();
			// createZooKeeperProperties has already cleared the cache; reloading now fills it at
			// once from the new files.
			reloadServers();
		} catch (IOException e) {
			logger.debug(e);
		}
	}

	/** Starts the local server again; the compute platform, which keeps its state in ZooKeeper, is recovered. */
	public void startLocalServer() {
		try {
			owner.startZooKeeperServer(this);
			PlatformServicesManager psManager = PlatformServicesManager.getInstance();
			for (PlatformService service : psManager.getServicesByType(PlatformServiceType.COMPUTE_PLATFORM)) {
				// Each recovery task runs on a new thread with its own copy of the stop time, so
				// this method returns without waiting for them.
				new Thread(new ClusterRecoveryTask(this, service, (Calendar) stopped.clone(), psManager)).start();
			}
		} catch (Exception e) {
			logger.debug(e);
		}
	}

	public String getPassword() {
		return owner.getPassword();
	}

	private String getOthersConnectString() {
		StringBuilder builder = new StringBuilder();
		try {
			for (String machine : SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines()
					.keySet()) {
				if (!machine.equalsIgnoreCase(getMyMachineName())) {
					// Builds a list such as hostB:port,hostC:port and skips this machine, ignoring
					// case; after an error, the machines gathered so far are used.
					builder.append(builder.length() > 0 ? "," : "").append(machine).append(':').append(clientPort);
				}
			}
		} catch (Exception e) {
			logger.debug(e);
		}
		return builder.toString();
	}

	/** The server lines of the running ensemble of the other site machines; empty when none answers. */
	private List<String> readEnsembleOfOthers() {
		List<String> lines = new ArrayList<String>();
		CuratorFramework client = getExternalConnectionForReconfig();
		if (client != null) {
			try {
				// Reads the running ensemble's current config and keeps only its server lines.
				for (String line : new String(client.getConfig().forEnsemble(), StandardCharsets.UTF_8).split("\n")) {
					if (line.startsWith(SERVER_PREFIX)) {
						lines.add(line.trim());
					}
				}
			} catch (Exception e) {
				logger.debug(e);
			} finally {
				// Released whether the read succeeded or failed.
				releaseExternalConnection();
			}
		}
		return lines;
	}

	private void writeMyid(int myid) throws IOException {
		Files.write(dataDir.resolve("myid"), Integer.toString(myid).getBytes(StandardCharsets.UTF_8));
	}

	private void writeDynamicConfig(List<String> lines) throws IOException {
		Files.write(zooCfgFile, lines, StandardCharsets.UTF_8);
		// Clears the cached server list so the next getServers reads the new file.
		servers = null;
	}

	private void writeZooCfg() throws IOException {
		// standaloneEnabled=false and reconfigEnabled=true let even a lone server run in ensemble
		// mode and be reconfigured later. Paths use forward slashes because this properties-style
		// file reads a backslash as an escape.
		List<String> lines = Arrays.asList("tickTime=2000", "initLimit=10", "syncLimit=5",
				"dataDir=" + dataDir.toAbsolutePath().toString().replace('\\', '/'), "standaloneEnabled=false",
				"reconfigEnabled=true", "admin.enableServer=false",
				"dynamicConfigFile=" + zooCfgFile.toAbsolutePath().toString().replace('\\', '/'));
		Files.write(configFile, lines, StandardCharsets.UTF_8);
	}

	private static String readIfExists(Path file) throws IOException {
		// A missing file reads as empty text.
		return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}
}
