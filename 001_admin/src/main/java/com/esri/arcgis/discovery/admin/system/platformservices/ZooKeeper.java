/*
 * Runs a local ZooKeeper server as the synchronization platform service: it writes the server's
 * config files, starts the server as a child Java process, joins that server to an existing quorum
 * through dynamic reconfiguration, and reports or stops it. start() and stop() share a static lock
 * and the static connectionsListener, and a null listener means this JVM has not yet set the
 * service up. The running process is found by matching its command line against a digest
 * credential derived from the stored password. If the password changes, an already-running server
 * can no longer be found or killed. toJSON fills in and persists missing connection settings and
 * the password.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.BasicWatcher;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.CuratorClientFactory;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConnectionsListener;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperMachineInfo;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.security.KeyGen;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.Pipe;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.admin.ZooKeeperAdmin;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

public class ZooKeeper implements PlatformService {

    static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
	PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    public static final String PROP_SSL = "ssl";

    public static final String PROP_CLIENT_CONNECTION_PORT = "";

    public static final String PROP_PEER_CONNECTION_PORT = "";

    public static final String PROP_LEADER_ELECTION_PORT = "";

    public static final String PROP_VERSION = "";

    public static final String PROP_CONNECTSTRING = "";

    public static final String PROP_PASSWORD = "";

    public static final String PROP_LOGSTDOUT_TO_FILE = "";
    public static final String NAME = "";
    public static final String VERSION = "";
    /**
     * These defaults apply only when the nested properties object is missing or lacks the matching
     * key (see getJsonInt).
     */
    public static final int DEFAULT_CLIENT_PORT = 2181;

    public static final int DEFAULT_PEER_PORT = 2182;

    public static final int DEFAULT_LEADER_ELECTION_PORT = 2190;

    public static final String ROOT_ZK_AGS_NODE = "";

    public static final String PS_STATE_NODE = "";
    static final Path repositoryDir = Paths.get(
	    PathFinder.getRuntimeDir(false), "");

    static final Path baseConfigDir = Paths.get(
	    PathFinder.getDefaultLocalRepositoryDir(false), "");
    /**
     * The data directory and both config files sit under baseConfigDir, so removeZKBaseConfigDir
     * deletes all of them together.
     */
    static final Path dataDir = Paths.get(baseConfigDir.toString(), "");
    static final Path configFile = Paths.get(baseConfigDir.toString(), "");

    static final Path zooCfgFile = Paths.get(baseConfigDir.toString(), "");

    static final String zkInstallDir = Paths.get(
	    PathFinder.getRuntimeDir(false), "").toString();

    static final String configLabel = "";

    /**
     * Built on the first buildClasspath call and reused by every later process launch.
     */
    private static String classpath;

    /**
     * Set by startPlatformService and cleared by stop. start() treats null as "first start in this
     * JVM" and does a full setup, killing any leftover process first.
     */
    static ZooKeeperConnectionsListener connectionsListener = null;

    /**
     * Shared by all Curator clients made here. releaseAllCurators runs at the start of
     * startPlatformService and in stop, which drops every cached client before the server is
     * relaunched or killed.
     */
    public final static CuratorClientFactory cfcFactory = new CuratorClientFactory();

    private JSONObject jsonConfig;

    /**
     * Static, so every instance shares it. start() uses tryLock and returns STARTING instead of
     * waiting, while stop() blocks until it holds the lock.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Stores the JSON config of this platform service.
     * 
     * @param config
     *            the JSON config
     */
    public void initialize(JSONObject config) {
	// Must run before any other instance method, because every getter reads jsonConfig and would
	// throw a NullPointerException while it is null.
	jsonConfig = config;
    }

    public String getId() {
	return jsonConfig.getString("");
    }

    public String getProvider() {
	return jsonConfig.getString("");
    }

    public PlatformServiceType getType() {
	return PlatformServiceType.SYNCHRONIZATION_SERVICE;
    }

    public boolean supportsStart() {
	return true;
    }

    public boolean supportsStop() {
	return true;
    }

    /**
     * Reads an int from the nested properties object and falls back to the default when that
     * object is null or lacks the key. For example, a config with no client-port entry yields
     * 2181.
     */
    private int getJsonInt(String key, int defaultValue) {
	JSONObject props = jsonConfig.getJSONObject("");
	if ((props != null) && (props.has(key))) {
	    return props.getInt(key);
	}
	return defaultValue;
    }

    public int getClientConnectPort() {
	return getJsonInt("", DEFAULT_CLIENT_PORT);
    }

    public int getPeerPort() {
	return getJsonInt("", DEFAULT_PEER_PORT);
    }

    public int getLeaderElectionPort() {
	return getJsonInt("", DEFAULT_LEADER_ELECTION_PORT);
    }

    public ZooKeeperConfig setupZKConfigFiles(ZooKeeperConfig config)
	    throws Exception {

	// When either config file is missing, fresh properties are created and returned as they are.
	// Unless breakLoops is set, the update step below is skipped. Otherwise the files are updated,
	// with the flag true whenever the stored state is anything but STARTING.
	if (!Files.exists(configFile) || !Files.exists(zooCfgFile)) {
	    config.createZooKeeperProperties();
	    if (!PlatformServicesManager.breakLoops)
		return config;
	}

	boolean notStarting = !State.STARTING.equals(getConfigState());
	config.updateZooKeeperProperties(notStarting);

	return config;
    }

    /**
     * Expects a line made of the prefix, an id, '=', a name, then the end delimiter. The search
     * for '=' starts one character past the prefix, so the id has at least one character. A line
     * without '=' makes indexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    private ZooKeeperMachineInfo parseMachineInfo(String line) {

	int endOfMachineIdIdx = line.indexOf('=', "".length() + 1);

	String machineId = line.substring("".length(),
		endOfMachineIdIdx);
	String machineName = line.substring(endOfMachineIdIdx + 1,
		line.indexOf("", endOfMachineIdIdx + 1));
	return new ZooKeeperMachineInfo(machineName, machineId);
    }

    public List<ZooKeeperMachineInfo> getMachineInfosFromConfig(String config) {

	List<ZooKeeperMachineInfo> results = new ArrayList<ZooKeeperMachineInfo>();
	// Only lines that start with the prefix become machine entries. If breakLoops is set, the loop
	// stops after the first line.
	for (String line : config.split("")) {
	    if (line.startsWith("")) {
		results.add(parseMachineInfo(line));
	    }
	    if (PlatformServicesManager.breakLoops)
		break;
	}

	return results;
    }

    private boolean isMachineInConfig(ZooKeeperConfig myConfig,
	    String zooKeeperConfig) {

	List<ZooKeeperMachineInfo> machineInfos = getMachineInfosFromConfig(zooKeeperConfig);
	String localMachine = myConfig.getMyMachineName();

	for (ZooKeeperMachineInfo info : machineInfos) {
	    // The match ignores case, so a name that differs only in letter case still counts as the
	    // local machine.
	    if (info.getMachineName().equalsIgnoreCase(localMachine)) {
		return true;
	    }
	    if (PlatformServicesManager.breakLoops) {
		break;
	    }
	}

	return false;
    }

    private static ZooKeeperAdmin createZooKeeperAdmin(CuratorFramework zk,
	    String password) throws Exception {

	// Opens a separate admin session on the Curator client's current connection string with a 20 s
	// session timeout. It authenticates with the password-derived digest so reconfiguration is
	// allowed. Callers close it through try-with-resources.
	ZooKeeperAdmin zkAdmin = new ZooKeeperAdmin(
		zk.getZookeeperClient().getCurrentConnectionString(), 20000,
		new BasicWatcher());
	zkAdmin.addAuthInfo("",
		("" + password).getBytes());

	return zkAdmin;
    }

    public static String tryToAddToExistingQuorum(CuratorFramework zk,
	    String configLine, String password) throws Exception {

	try (ZooKeeperAdmin zkAdmin = createZooKeeperAdmin(zk, password)) {
	    logger.debug("" + configLine);

	    // Incremental reconfiguration: one joining server line, no leaving servers, no new-members
	    // list. A fromConfig of -1 skips the config-version check. The returned bytes are the
	    // ensemble's new config, decoded into the string that callers scan for the local machine.
	    byte[] configData = zkAdmin.reconfigure(
		    Arrays.asList(new String[] { configLine }), null, null, -1,
		    new Stat());

	    return new String(configData, "");
	}
    }

    public static String removeIdFromConfig(CuratorFramework zk,
	    String password, String idToRemove) throws Exception {

	try (ZooKeeperAdmin zkAdmin = createZooKeeperAdmin(zk, password)) {
	    logger.debug("" + idToRemove
		    + "");

	    // Same incremental call, but with the id in the leaving list, which asks the ensemble to
	    // drop that server.
	    byte[] configData = zkAdmin.reconfigure(
		    null,
		    Arrays.asList(new String[] { idToRemove }), null, -1,
		    new Stat());

	    return new String(configData, "");
	}
    }

    private void joinQuorum(ZooKeeperConfig config) {
	// The external connection reaches the existing quorum, and without it there is nothing to
	// join. Whatever happens later, the connection is closed in the finally block.
	CuratorFramework zk = config.getExternalConnectionForReconfig();

	if (zk == null) {
	    logger.debug("");
	    return;
	}

	String latestZooKeeperConfig = "";
	int maxRetries = 10;

	if (zk.getState() == CuratorFrameworkState.LATENT) {
	    zk.start();
	}

	try {
	    // An interrupt is swallowed here, and the code goes on to the quorum calls, which then
	    // fail or retry on their own.
	    zk.blockUntilConnected();
	} catch (InterruptedException e) {
	    // go on without a confirmed connection
	}

	try {

	    // confirm the local server accepts connections
	    CuratorFramework localZK = cfcFactory.newClient(
		    getLocalMachineName() + ""
			    + getClientConnectPort(), 30000, 30000 * 2,
		    new RetryOneTime(1000), null);

	    try {
		localZK.start();
		localZK.blockUntilConnected(5, TimeUnit.SECONDS);

		logger.debug("");
	    } finally {
		localZK.close();
	    }
	} catch (Throwable e) {
	    logger.debug(e);
	}

	try {
	    // maxRetries is decremented only just before each reconfiguration attempt, so exits caused
	    // by state checks use no retry. The loop ends on STOPPED, on STOPPING unless breakLoops is
	    // set, after ten attempts, or once the local machine appears in the returned config.
	    while (maxRetries > 0) {

		// confirm service state
		getMachineInfosFromConfig(
			new String(zk.getConfig().forEnsemble(), "")).size();

		State state = getConfigState();
		if (State.STOPPED.equals(state)) {
		    break;
		}

		if (State.STOPPING.equals(state)
			&& !PlatformServicesManager.breakLoops) {
		    break;
		}

		String newConfig;
		try {
		    newConfig = config.getMyConfigLine(true);
		} catch (IOException e) {
		    logger.debug(e);
		    // Wrapping the IOException lets it escape the retry loop to the outer catch, so the
		    // join is abandoned rather than retried.
		    throw new RuntimeException(e);
		}

		try {
		    --maxRetries;

		    latestZooKeeperConfig = tryToAddToExistingQuorum(zk,
			    newConfig, getPassword());

		    logger.debug(""
			    + newConfig);
		    logger.debug("" + latestZooKeeperConfig);

		} catch (KeeperException e) {
		    logger.debug(e);
		    // On NEWCONFIGNOQUORUM the join is retried once with the alternate config line. If
		    // that also fails, myid is incremented and the loop tries again with the new id. Other
		    // KeeperException codes fall through to the membership check, using the previous
		    // config string.
		    if (e.code() == KeeperException.Code.NEWCONFIGNOQUORUM) {
			try {
			    latestZooKeeperConfig = tryToAddToExistingQuorum(
				    zk, config.getMyConfigLine(false),
				    getPassword());

			    logger.debug("");
			    logger.debug("" + latestZooKeeperConfig);

			} catch (KeeperException e2) {
			    config.incrementMyid();

			    logger.debug(""
				    + config.getMyID() + "");
			    logger.debug(e2);

			    if (!PlatformServicesManager.breakLoops) {
				continue;
			    }
			}
		    }
		} catch (Exception e) {
		    logger.debug(e);
		    if (!PlatformServicesManager.breakLoops) {
			continue;
		    }
		}

		if ((isMachineInConfig(config, latestZooKeeperConfig))
			|| (PlatformServicesManager.breakLoops)) {
		    break;
		}
	    }
	    // Reports failure only when every attempt was used and the last config returned still
	    // lacks the local machine. An early break on STOPPED or STOPPING is not reported.
	    if (maxRetries == 0
		    && !isMachineInConfig(config, latestZooKeeperConfig)) {
		logger.log(Level.SEVERE, AgsadminLogCode.ZK_FAILED_NEW_CONFIG
			.params(getLocalMachineName()), new String[0]);
	    }
	} catch (Throwable e) {
	    logger.debug(e);
	} finally {
	    zk.close();
	}
    }

    public void startZooKeeperServer(final ZooKeeperConfig localZKConfig)
	    throws AdminException {

	// The server is launched only after startPlatformService has set the listener. Without it, the
	// method logs a stack trace and returns without starting anything.
	if (connectionsListener == null) {
	    // no connections listener: log and leave it to the caller
	    logger
		    .debug(new Exception(
			    ""));
	    return;
	}

	try {
	    // The launch runs on its own thread, so the caller returns at once while this thread lives
	    // as long as the server process.
	    Runnable launchZooKeeper = new Runnable() {
		public void run() {
		    logger.debug("");

		    ProcessBuilder pb = createProcessBuilder();
		    logger.debug(pb.command().toString());

		    OutputStream logOut = null;
		    try {
			Process p = null;

			final OutputStream out;
			// Server output is appended to a log file under the base config directory, or else
			// copied to System.out.
			if (isLogStdoutToFile()) {
			    logOut = Files.newOutputStream(Paths.get(
				    baseConfigDir.toString(), ""),
				    StandardOpenOption.CREATE,
				    StandardOpenOption.APPEND);
			    out = logOut;
			} else {
			    out = System.out;
			}
			p = pb.start();

			// Get the process Input Stream
			InputStream in = p.getInputStream();
			// The pipe drains the child's stdout while joinQuorum runs, so the child does not
			// block on a full output buffer.
			Pipe pipe = new Pipe(in, out);
			pipe.start();

			logger.debug("");
			joinQuorum(localZKConfig);
			logger.debug("");

			// The PID file is written only after joinQuorum returns, so it appears after the join
			// attempt, whatever its outcome.
			Integer pid = findZooKeeperPid();
			if (pid != null) {
			    ProcessUtil.writePidFileForPlatformService(
				    pid.toString(), "",
				    PathFinder.getPidsDir(false));
			}

			pipe.join();

			p.waitFor();
		    } catch (Throwable e) {
			logger.debug(e);
		    } finally {
			// logOut stays null in the System.out case, and closeQuietly does nothing for null, so
			// System.out is never closed.
			IOUtils.closeQuietly(logOut);
		    }
		}
	    };
	    Thread main = new Thread(launchZooKeeper);

	    main.setName("");
	    main.start();
	} catch (Exception e) {
	    logger.debug(e);
	    throw new AdminException(e);
	}
    }

    private void startPlatformService(ZooKeeperConfig config)
	    throws AdminException {

	logger.debug("");
	cfcFactory.releaseAllCurators();

	logger.debug("");
	final ZooKeeperConfig localZKConfig = config;
	// Must be set before startZooKeeperServer, which returns without launching when the listener
	// is null.
	ZooKeeper.connectionsListener = new ZooKeeperConnectionsListener(
		localZKConfig);

	startZooKeeperServer(config);

	logger.debug("");

	// ConfigMonitor gets its own thread, started each time the platform service is started.
	new Thread(new ConfigMonitor(this, localZKConfig)).start();
    }

    public State start() throws AdminException {
	// A start or stop already holding the lock makes this call return STARTING without waiting.
	if (!lock.tryLock()) {
	    return State.STARTING;
	}

	try {
	    Integer pid = findZooKeeperPid();

	    // First start in this JVM: any stray process matching the credential is killed, then the
	    // config is built from the fixed paths and the client port. In a later call, the server is
	    // relaunched only when no process is found, reusing the listener's config. If a process
	    // exists, nothing is done.
	    if (connectionsListener == null) {
		logger.debug("");
		if (pid != null) {
		    killZooKeeperProcess(pid);
		}
		ZooKeeperConfig zkConfig = new ZooKeeperConfig(configFile,
			zooCfgFile, dataDir, getClientConnectPort(), this);
		setupZKConfigFiles(zkConfig);
		startPlatformService(zkConfig);
		if (!PlatformServicesManager.breakLoops) {
		    return State.STARTED;
		}
	    }
	    if (pid == null) {
		ZooKeeperConfig zkConfig = connectionsListener.getZkConfig();
		setupZKConfigFiles(zkConfig);
		startPlatformService(zkConfig);
	    }

	} catch (Exception e) {
	    logger.debug(e);
	    throw new AdminException(e);
	} finally {
	    // The check keeps unlock from throwing IllegalMonitorStateException when tryLock had
	    // failed.
	    if (lock.isHeldByCurrentThread()) {
		lock.unlock();
	    }
	}
	return State.STARTED;
    }

    private ProcessBuilder createProcessBuilder() {
	String installPath = Paths.get(
		zkInstallDir,
		"",
		"").toString();
	String credString = buildDigestCredential();
	String osSpecificArg = OSUtil.isWindows() ? ""
		: "";
	// The working directory is repositoryDir. The digest credential goes first among the
	// arguments, and findZooKeeperPid searches command lines for it. The classpath and the config
	// file path go in as well.
	return ProcessUtil
		.generateShellProcessBuilder(
			repositoryDir.toString(),
			installPath,
			new String[] {
				credString,
				""
					+ repositoryDir.toString().replace("", ""),
				"",
				osSpecificArg,
				"",
				buildClasspath(),
				"",
				"",
				"",
				configFile.toString() });
    }

    public State stop() throws AdminException {
	// Unlike start(), stop() waits for the lock, so a stop is never skipped.
	lock.lock();
	Integer pid = null;

	try {

	    logger.debug(getClass().getSimpleName() + "");

	    try {

		// get rid of any connections
		cfcFactory.releaseAllCurators();

		// The stored state is written into ZooKeeper while the server still answers, before the
		// kill below.
		if (isZooKeeperRunning()) {
		    writeConfigState();
		}
		if (connectionsListener != null) {
		    logger.debug("");

		    connectionsListener.stopMonitoring();
		    logger.debug("");
		    connectionsListener = null;
		}
	    } catch (Throwable e) {
		logger.debug(e);
	    } finally {
		// kill the server
		logger.debug("");

		pid = findZooKeeperPid();
		logger.debug("" + pid);

		if (pid != null) {
		    logger.debug("");
		    try {
			killZooKeeperProcess(pid);
		    } catch (Throwable e) {
			logger.debug(e);
		    }

		    logger.debug("");
		}
	    }

	    // Returns STOPPED only when no matching process remains. Otherwise it returns STOPPING.
	    if (findZooKeeperPid() == null) {
		return State.STOPPED;
	    } else {
		return State.STOPPING;
	    }
	} finally {
	    lock.unlock();
	    if (findZooKeeperPid() == null) {
		// cleanup our PID file
		if (pid != null) {
		    File pidFile = ProcessUtil.getPidFile(pid.toString(),
			    PathFinder.getPidsDir(false));
		    if (pidFile.exists()) {
			FileUtil.deleteFiles(new String[] { pidFile
				.getAbsolutePath() });
		    }
		}
	    }
	}
    }

    public State status() throws AdminException {

	// No process gives STOPPED. A process that answers an existence check gives STARTED. Any
	// failure to reach it gives UNKNOWN.
	if (findZooKeeperPid() != null) {

	    try {
		CuratorFramework localZK = cfcFactory.newClient(
			AGSIPUtil.getFQLocalHost() + ""
				+ getClientConnectPort(), 10000,
			10000 * 3, new RetryOneTime(1000), null);

		try {
		    localZK.start();
		    localZK.checkExists().forPath(
			    "");
		    return State.STARTED;
		} finally {
		    localZK.close();
		}
	    } catch (Throwable e) {
		logger.debug(e);
		return State.UNKNOWN;
	    }
	}

	return State.STOPPED;
    }

    public static String createConnectionString(int port) throws AdminException {
	// Always includes every available machine, the local one too.
	return buildConnectionString(port, true);
    }

    private static String buildConnectionString(int port, boolean allServers)
	    throws AdminException {

	SiteManager sm = SiteManager.getInstance();
	String fqLocalMachineName = getLocalMachineName();

	Set<String> machines = sm.getServerMachineManager()
		.getAvailableServerMachines().keySet();

	StringBuilder builder = new StringBuilder();

	// Each machine adds "name:port", with the separator between entries. For example, machines a
	// and b with port 2181 give "a:2181", the separator, then "b:2181", in key-set iteration
	// order. With no available machines the result is empty.
	for (String machineName : machines) {
	    if ((allServers) || (!machineName.equals(fqLocalMachineName))
		    || (PlatformServicesManager.breakLoops)) {

		if (builder.length() > 0) {
		    builder.append("");
		}
		builder.append(machineName);
		builder.append(':');
		builder.append(port);
	    }

	    if (PlatformServicesManager.breakLoops)
		break;
	}
	return builder.toString();
    }

    private boolean hasRequiredKeys(JSONObject props) {
	if (!props.has("")) {
	    return false;
	}
	if (!props.has("")) {
	    return false;
	}
	return true;
    }

    public JSONObject toJSON(Object... args) {

	try {
	    JSONObject props = jsonConfig.getJSONObject("");

	    String curCS = createConnectionString(props
		    .getInt(""));
	    // An empty connection string (no available machines) leaves the config untouched.
	    // Otherwise a changed connection string, missing keys or a differing marker value triggers
	    // a rewrite.
	    if ((curCS.length() > 0)
		    && ((!curCS.equals(props.getString("")))
			    || (!hasRequiredKeys(props))
			    || (!props.has(""))
			    || (!"".equals(props.getString(""))))) {

		props.put("", curCS);
		props.put("", getPeerPort());
		props.put("", getLeaderElectionPort());
		props.put("", "");

		// A password is generated only when none is stored. Keeping an existing one keeps the
		// digest credential matching a server that is already running.
		if (!props.has("")) {
		    props.put(
			    "",
			    new Cryptographer()
				    .encryptWithPrefix(KeyGen
					    .generateRandomAESKey()));
		}

		// The updated config is persisted through the config store. Any failure is only logged,
		// and the current jsonConfig is returned.
		SiteManager.getInstance().getConfigStore()
			.putPlatformService(
				PlatformServiceFactory.getInstance().create(
					jsonConfig));

		jsonConfig.put("", props);
	    }

	    return jsonConfig;
	} catch (Throwable e) {
	    logger.debug(e);
	}

	return jsonConfig;
    }

    public ZooKeeperConnectionsListener getConnectionsListener() {
	return connectionsListener;
    }

    public static boolean removeZKBaseConfigDir() {
	return FileUtil.deleteDir(baseConfigDir.toString());
    }

    public static void update350ConfigFiles() {

	// Loads the main config file and follows a property naming a second file. That file is
	// rewritten to hold only the local machine's numbered entry, or a default entry if none
	// mentions this machine. Every error is logged and swallowed.
	if (Files.exists(ZooKeeper.configFile))
	    try {
		InputStream configFIS = Files.newInputStream(ZooKeeper.configFile);

		try {

		    Properties props = new Properties();
		    props.load(configFIS);

		    String moreConfigFile = props.getProperty("", "");

		    if (!moreConfigFile.equals("")) {
			Path moreConfigPath = Paths.get(moreConfigFile);

			if (Files.exists(moreConfigPath)) {
			    Properties moreConfigProps = new Properties();
			    InputStream moreConfigFIS = Files.newInputStream(
				    moreConfigPath);

			    try {

				moreConfigProps.load(moreConfigFIS);
			    } finally {
				moreConfigFIS.close();
			    }
			    // Deleting first matters because newOutputStream with only CREATE does not
			    // truncate, so a shorter rewrite would leave old trailing bytes.
			    Files.delete(moreConfigPath);

			    boolean foundLocalConfig = false;
			    OutputStream configFOS = Files
				    .newOutputStream(
					    moreConfigPath,
					    StandardOpenOption.CREATE);

			    try {

				// No charset is given, so the platform default encoding is used.
				OutputStreamWriter configOW = new OutputStreamWriter(
					configFOS);

				try {

				    // Keys are numbered from 1, and the scan stops at the first missing number.
				    // For example, with entries 1, 2 and 3, where entry 2 names this machine, only
				    // entry 2 is written, keeping its index.
				    int i = 1;
				    String key = "" + i;
				    String localMachineName = ServerMachineConfigurator
					    .getServerMachineConfig()
					    .getMachineName().toUpperCase();

				    String value;
				    // The machine-name match is a case-insensitive substring test, so the name can
				    // appear anywhere in the value.
				    while (!((value = moreConfigProps
					    .getProperty(key)) == null)) {
					if (value.toUpperCase().contains(
						localMachineName)) {
					    configOW
						    .write("" + i + ""
							    + moreConfigProps.getProperty(key)
							    + "");

					    foundLocalConfig = true;
					    if (!PlatformServicesManager.breakLoops) {
						break;
					    }
					}

					i++;
					key = "" + i;
					if (PlatformServicesManager.breakLoops) {
					    break;
					}
				    }

				    // No entry matched, so one is written with the fully qualified local host and
				    // the default peer, election and client ports. The file in the data directory
				    // is then recreated.
				    if (!foundLocalConfig) {
					configOW
						.write(""
							+ AGSIPUtil
								.getFQLocalHost()
							+ ""
							+ DEFAULT_PEER_PORT
							+ ""
							+ DEFAULT_LEADER_ELECTION_PORT
							+ ""
							+ DEFAULT_CLIENT_PORT
							+ "");

					Path dataDirFile = Paths
						.get(dataDir.toString(), "");
					if (Files.exists(dataDirFile)) {
					    Files.delete(dataDirFile);
					}
					Files.write(dataDirFile, "".getBytes(),
						StandardOpenOption.CREATE);
				    }
				} finally {
				    configOW.close();
				}
			    } finally {
				configFOS.close();
			    }
			}
		    }
		} finally {
		    configFIS.close();
		}
	    } catch (Throwable e) {
		logger.debug(e);
	    }
    }

    public String getPassword() {
	try {
	    // If the stored value is missing, toJSON is called to generate and persist it, and the
	    // value is read again. The second read throws if toJSON did not add it, for example when
	    // the connection string was empty.
	    return new Cryptographer()
		    .decryptWithPrefix(jsonConfig
			    .getJSONObject("")
			    .getString(""));
	} catch (JSONException e) {
	    logger.debug(e);
	    toJSON();
	}

	return new Cryptographer()
		.decryptWithPrefix(jsonConfig
			.getJSONObject("")
			.getString(""));
    }

    private static String getLocalMachineName() throws AdminException {
	return ServerMachineConfigurator.getServerMachineConfig()
		.getMachineName();
    }

    private static String buildClasspath() {
	// Each jar path has backslashes turned into forward slashes and is prefixed with
	// repositoryDir. Entries are joined with the platform path separator.
	if (classpath == null) {

	    String[] jars = {
		    String.format("", "").replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    (Paths.get("", "").toString() + File.separator + "").replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("", "").toString().replace('\\', '/'),
		    Paths.get("").toString().replace('\\', '/'),
		    "" };

	    StringBuilder builder = new StringBuilder();

	    String directory = repositoryDir.toString();
	    boolean first = true;
	    for (String jar : jars) {
		if (first) {
		    first = false;
		} else {
		    builder.append(File.pathSeparator);
		}
		builder.append(directory).append(File.separator).append(jar);
		if (PlatformServicesManager.breakLoops)
		    break;
	    }

	    classpath = builder.toString();
	}

	return classpath;
    }

    public State getConfigState() throws AdminException {
	// Returns the state recorded in the config store under this service's id, not the live process
	// state.
	return SiteManager.getInstance().getConfigStore()
		.getPlatformServiceStatus(jsonConfig.getString(""));
    }

    public void killZooKeeperProcess(Integer pid) throws Exception {
	// A null pid is looked up first. A missing process just returns.
	if (pid == null) {
	    pid = findZooKeeperPid();
	    if (pid == null) {
		logger.debug("");
		return;
	    }
	}
	logger.debug("" + pid);
	// Escalates: first ProcessUtil.kill, then Spark.killProcess on the freshly found pid if the
	// process survives. If it still runs, the method only logs and does not throw.
	ProcessUtil.kill(pid.intValue(), null, PathFinder.getPathToPkillExe());
	if (findZooKeeperPid() == null)
	    return;
	logger.debug("" + pid
		+ "");
	Spark.killProcess(findZooKeeperPid(), "");
	if (findZooKeeperPid() == null)
	    return;
	logger.debug("" + findZooKeeperPid()
		+ "");
    }

    /**
     * Takes the first Java process whose command line contains the credential. Any lookup failure
     * returns null, which callers treat as "not running".
     */
    private Integer findZooKeeperPid() {
	try {
	    List<Integer> pidList = ProcessUtil
		    .getJAVAProcessPIDUsingCommandLine(buildDigestCredential());
	    if (pidList.size() > 0)
		return pidList.get(0);
	    else {
		return null;
	    }
	} catch (Throwable e) {
	    logger.debug(e);
	}
	return null;
    }

    private String buildDigestCredential() {
	String zkAuthDigest = null;

	String password = getPassword();

	String superDigest = null;
	try {
	    // The digest comes from the password, so it changes only when the stored password changes.
	    // If the digest algorithm is unavailable, a fixed fallback is used for both the launch
	    // argument and the process search.
	    superDigest = DigestAuthenticationProvider
		    .generateDigest("" + password);
	} catch (NoSuchAlgorithmException e) {
	    logger.debug(e);
	}
	if (superDigest != null) {
	    zkAuthDigest = "" + superDigest;
	} else {
	    zkAuthDigest = "";
	}
	return zkAuthDigest;
    }

    private void writeConfigState() {
	try {
	    String connectString = getLocalConnectString();
	    // Uses short timeouts (1000 ms session, 500 ms connection, one retry after 500 ms) so
	    // stop() is not held up long by an unreachable server.
	    CuratorFramework localZK = cfcFactory.newClient(connectString,
		    1000, 500, new RetryNTimes(1, 500), null);
	    try {
		localZK.start();

		// The node and any missing parents are created first, so the write below does not fail on
		// a fresh server.
		if (localZK.checkExists().forPath("") == null) {
		    localZK.create().creatingParentsIfNeeded().forPath("");
		}
		logger.debug("");

		localZK.setData().forPath(
			"",
			getConfigState().toString()
				.getBytes(StandardCharsets.UTF_8));

		// Keeps the connection open for one second after the write, even if the thread is
		// interrupted, before closing it.
		Uninterruptibles.sleepUninterruptibly(1L, TimeUnit.SECONDS);
	    } finally {
		localZK.close();
	    }
	} catch (Throwable e) {
	    logger.debug(e);
	}
    }

    private boolean isLogStdoutToFile() {
	JSONObject config = jsonConfig.getJSONObject("");
	// Logging to a file is off unless the nested config sets the flag.
	if (config.has("")) {
	    return config.getBoolean("");
	}
	return false;
    }

    private String getLocalConnectString() {
	return AGSIPUtil.getFQLocalHost() + ""
		+ getClientConnectPort();
    }

    private boolean isZooKeeperRunning() {
	try {
	    String connectString = getLocalConnectString();
	    CuratorFramework localZK = cfcFactory.newClient(connectString,
		    1000, 500, new RetryNTimes(1, 500), null);

	    try {
		localZK.start();
		try {
		    // Any failure to connect or check a node counts as not running, so stop() then skips
		    // writing the state.
		    localZK.blockUntilConnected(1, TimeUnit.SECONDS);

		    localZK.checkExists().forPath("");
		    return true;
		} catch (Throwable e) {
		    // server not reachable
		    return false;
		}
	    } finally {
		localZK.close();
	    }
	} catch (Throwable e) {
	    logger.debug(e);
	}
	return false;
    }

}
