/*
 * Runs a local Spark master and worker as a platform service. start launches whichever process is
 * missing, each on its own thread through a shell process builder; stop kills them by PID; status
 * reports STARTED only when both are alive. Each process is found by matching a Java command line,
 * and the first matching PID is used for liveness checks, kills and PID files. Settings come from
 * the JSONObject given to initialize, which must be called before any other method. The static
 * environment map, the conf dir and one class-wide lock are shared by every instance and both
 * starter threads.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ResourceUtilizationUtil;
import com.esri.arcgis.portal.util.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Spark implements PlatformService {

	/**
	 * Shared by all instances and by the static initializer, which logs through it if the conf dir
	 * cannot be resolved.
	 */
	static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	public static final String NAME = "";
	/**
	 * Used both in the master's launch arguments and in every address:port entry built by
	 * createClusterURL.
	 */
	public static final int SPARK_MASTER_PORT = 7077;
	public static final int SPARK_MASTER_WEB_UI_HTTP_PORT	= 8080;
	public static final int SPARK_MASTER_WEB_UI_HTTPS_PORT	= 8480;

	public static final String PROP_SSL = "ssl";
	public static final String PROP_MASTER = "";
	public static final String PROP_WORKER = "";
	public static final String PROP_CLUSTER_URL = "";
	public static final String PROP_ENABLE_WEB_UI = "";
	public static final String PROP_PRESERVE_SPARK_CONF = "";
	public static final String PROP_SECRET_KEY = "";
	public static final String PROP_VERSION = "";
	public static final String PROP_CORES = "";
	public static final String PROP_MEMORY = "";
	public static final String PROP_SCRATCH_SPACE = "";
	public static final String PROP_MINUTES_B4_RESTART = "";
	public static final String VERSION = "";
	public static final String MASTER = "";
	public static final String WORKER = "";
	public static final int DEFAULT_SLEEP_TIME = 4;

	private JSONObject config;
	/**
	 * When both processes are down, start waits this long after launching the master before it
	 * launches the worker, so the master gets a head start.
	 */
	private static final int startDelayMillis = 2000; 
	private static final String runtimeDir = PathFinder.getRuntimeDir(false);
	/**
	 * Built once at class load as an absolute path under the runtime dir; the starters use it as
	 * the working location for the shell command.
	 */
	private static final String sparkDir = Paths.get(runtimeDir, decode(prepare("")), decode(prepare(""))).toAbsolutePath().toString();
	private static final String arcgisLibDir = Paths.get(runtimeDir, decode(prepare(""))).toAbsolutePath().toString();
	private static final String arcgisServerLibDir = Paths.get(runtimeDir, decode(prepare(""))).toAbsolutePath().toString();
	/**
	 * Assigned in the static block; if that block throws, it stays null and only a debug message
	 * is logged.
	 */
	private static String sparkConfDir;

	/**
	 * Entries from the static block stay for the life of the class; each starter adds the
	 * decrypted secret key before it builds its process, so every launched process receives them.
	 */
	static Map<String, String> environment = new HashMap<String, String>();

	private ProcessBuilder masterProcessBuilder;
	private ProcessBuilder workerProcessBuilder;

	/**
	 * Static, so start calls on any Spark instance run one at a time.
	 */
	private static ReentrantLock lock;
	static {
		try {
			// Picks one of two conf subdirectories under sparkDir, depending on whether the host
			// is Windows.
			sparkConfDir = (OSUtil.isWindows() == true) ? sparkDir + File.separator + decode(prepare("")) : sparkDir + File.separator + decode(prepare(""));
		} catch (Exception ex) {
			logger.debug(decode(prepare("")) + AGSIPUtil.getFQLocalHost());
			logger.debug(ex);
		}

		Spark.lock = new ReentrantLock();
		// The two library directories are passed to every process launched with this environment.
		Spark.environment.put(decode(prepare("")), arcgisLibDir);
		Spark.environment.put(decode(prepare("")), arcgisServerLibDir);
	}

	protected Spark() {
	}

	@Override
	public void initialize(JSONObject config) {
		// Stores the reference as given; every getter and starter reads it, so calling them before
		// initialize throws NullPointerException.
		this.config = config;
	}

	@Override
	public String getId() {
		return this.config.getString(decode(prepare("")));
	}

	@Override
	public String getProvider() {
		return this.config.getString(decode(prepare("")));
	}

	@Override
	public PlatformServiceType getType() {
		return PlatformServiceType.COMPUTE_PLATFORM;
	}

	@Override
	public boolean supportsStart() {
		return true;
	}

	@Override
	public boolean supportsStop() {
		return true;
	}

	/**
	 * Retrieves the decrypted secret key for SPARK.
	 * 
	 * @return decrypted secret key for SPARK
	 */
	private String getSecretKey() {
		// Reads an encrypted value from a nested config object and decrypts it; both starters put
		// the result into the shared environment just before launching.
		return new Cryptographer().decryptWithPrefix(this.config.getJSONObject(decode(prepare(""))).getString(decode(prepare(""))));
	}

	private boolean isWebUiEnabled() {
		return this.config.getJSONObject(decode(prepare(""))).optBoolean(decode(prepare("")));
	}

	/**
	 * Returns whether or not to preserve the generated SPARK conf files.
	 * 
	 * @return whether or not to preserve the generated SPARK conf files.
	 */
	private boolean isPreserveSparkConf() {
		// If the nested object lacks the key, false is returned at once, before the optional
		// lookup runs.
		if (!this.config.getJSONObject(decode(prepare(""))).has(decode(prepare(""))))
			return false;
		return this.config.getJSONObject(decode(prepare(""))).optBoolean(decode(prepare("")));
	}

	@Override
	public State start() throws AdminException {

		try {
			// Held until the finally block, so two concurrent start calls cannot both find the
			// processes down and launch duplicates.
			lock.lock();
			// Returning here still runs the finally block, which rewrites the PID files of the
			// running processes.
			if (this.status() == State.STARTED)
				return State.STARTED;
			logger.debug(decode(prepare("")) + AGSIPUtil.getFQLocalHost());
			// New starter threads are built on each call because a Thread can be started only
			// once.
			MasterStarter masterStarter = new MasterStarter();
			// rounded off the converted memory
			WorkerStarter workerStarter = new WorkerStarter(
					(long) Math.floor(ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE) * 0.8),
					ResourceUtilizationUtil.getNumberOfCores());
			// Start whichever of Master / Worker is not already running
			if (!this.isWorkerAlive() && !this.isMasterAlive()) {
				// Both down: the master is launched first, then after the delay the worker; both
				// are joined, and the result is STARTED only if both report success.
				masterStarter.start();
				Thread.sleep(startDelayMillis);
				workerStarter.start();
				masterStarter.join();
				workerStarter.join();
				if (masterStarter.isSuccess() && workerStarter.isSuccess())
					return State.STARTED;
				return State.STOPPED;
			}

			// Reached only when the master is already alive, since the both-down case returned
			// above.
			if (!this.isWorkerAlive()) {
				workerStarter.start();
				workerStarter.join();
				if (!workerStarter.isSuccess())
					return State.STOPPED;
				return State.STARTED;
			}
			// Reached only when the worker is alive but the master is not.
			if (!this.isMasterAlive()) {
				masterStarter.start();
				masterStarter.join();
				if (!masterStarter.isSuccess())
					return State.STOPPED;
				return State.STARTED;
			}
		} catch (Exception e) {
			// Any failure, including an interrupted sleep or join, is logged, both processes are
			// stopped, and control falls through to return STOPPED.
			logger.debug(decode(prepare("")) + AGSIPUtil.getFQLocalHost());
			logger.debug(e);
			this.stop();
		} finally {
			// Runs after every return path; for each process now alive its first matching PID is
			// written to a PID file, and a lookup with no match is caught and only logged.
			lock.unlock();
			if (this.isMasterAlive()) {
				try {
					ProcessUtil.writePidFileForPlatformService(Integer.toString(ProcessUtil.getJAVAProcessPIDUsingCommandLine(decode(prepare(""))).get(0)),
							decode(prepare("")), PathFinder.getPidsDir(false));
				} catch (Throwable e) {
					logger.debug(e);
				}
			}
			if (this.isWorkerAlive()) {
				try {
					ProcessUtil.writePidFileForPlatformService(Integer.toString(ProcessUtil.getJAVAProcessPIDUsingCommandLine(decode(prepare(""))).get(0)),
							decode(prepare("")), PathFinder.getPidsDir(false));
				} catch (Throwable e) {
					logger.debug(e);
				}
			}
		}
		// Reached after the catch block, or when status just reported not started but both
		// processes are now found alive.
		return State.STOPPED;
	}

	@Override
	public State stop() throws AdminException {
		logger.debug(decode(prepare("")) + AGSIPUtil.getFQLocalHost());
		// The master is stopped first; if stopMaster throws, stopWorker is not called and the
		// exception leaves stop.
		this.stopMaster();
		this.stopWorker();

		// STOPPING means at least one process survived both kill attempts.
		return (this.isMasterAlive() || this.isWorkerAlive()) ? State.STOPPING : State.STOPPED;
	}

	@Override
	public State status() throws AdminException {
		try {
			// If only one of the two is alive, the result is STOPPED, not a partial state.
			if (this.isMasterAlive() && this.isWorkerAlive()) {
				return State.STARTED;
			}
		} catch (Exception e) {
			return State.UNKNOWN;
		}
		return State.STOPPED;
	}

	private boolean isMasterAlive() {
		try {
			// With no matching process, get(0) throws IndexOutOfBoundsException, which is caught
			// here and reported as not alive.
			return ProcessUtil.isProcessAlive(ProcessUtil.getJAVAProcessPIDUsingCommandLine(decode(prepare(""))).get(0));
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isWorkerAlive() {
		try {
			return ProcessUtil.isProcessAlive(ProcessUtil.getJAVAProcessPIDUsingCommandLine(decode(prepare(""))).get(0));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public JSONObject toJSON(Object... args) {
		// Returns the stored object itself, so changes a caller makes to it change this service's
		// config.
		return this.config;
	}

	private class MasterStarter extends Thread {

		/**
		 * Written by the starter thread and read by start after join.
		 */
		private volatile boolean success = false;

		public boolean isSuccess() {
			return this.success;
		}

		@Override
		public void run() {
			try {
				// The master configuration is written before the process is launched.
				SparkConfig.configSparkMaster(Spark.this.isWebUiEnabled(), Spark.this.isPreserveSparkConf());

				// Makes sure this host's address is in the stored cluster URL before the master
				// runs.
				Spark.this.addAddressToCluster(AGSIPUtil.getFQLocalHost());

				Spark.environment.put(decodeMasterString(""), Spark.this.getSecretKey());
				// The arguments carry this host's fully qualified name and the master port.
				Spark.this.masterProcessBuilder = ProcessUtil.generateShellProcessBuilder(Spark.sparkDir, Spark.sparkConfDir,
						new String[] { decodeMasterString(""), decodeMasterString(""), AGSIPUtil.getFQLocalHost(), decodeMasterString(""), Integer.toString(SPARK_MASTER_PORT) }, Spark.environment);
				logger.debug(Spark.this.masterProcessBuilder.command().toString());

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Blocks until the shell command finishes and captures its output; success is set
				// only when none of these steps throws.
				ProcessUtil.waitForProcessExec(masterProcessBuilder, baos);
				String processExecOutput = new String(baos.toByteArray());
				logger.debug(processExecOutput);
				success = true;

				return;

			} catch (Exception e) {
				logger.debug(e);
			}
			success = false;
		}

		// decodes a string constant of the master starter
		private String decodeMasterString(String s) {
			// Each character is XORed with one of five keys chosen by its position modulo 5;
			// applying the same pass twice restores the input, and empty input gives an empty
			// string.
			char[] chars = s.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 94;
					break;
				case 1:
					key = 11;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 101;
					break;
				default:
					key = 65;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	}

	private class WorkerStarter extends Thread {

		private volatile boolean success = false;

		public boolean isSuccess() {
			return this.success;
		}

		/**
		 * Given by start: total memory in gigabytes times 0.8, rounded down, and the core count;
		 * for 15 GB that is floor(12.0) = 12.
		 */
		private long memory;
		private int cores;

		WorkerStarter(long memory, int cores) {
			this.memory = memory;
			this.cores = cores;
		}

		@Override
		public void run() {
			try {
				// Same secret key as the master, placed in the shared environment before the
				// worker process is built.
				Spark.environment.put(decodeWorkerString(""), Spark.this.getSecretKey());
				// The worker is pointed at the master URL taken from the master service's config,
				// and is given the limits computed by calculateSparkMaxAllowedCores and
				// calculateSparkMaxAllowedMemory.
				Spark.this.workerProcessBuilder = ProcessUtil.generateShellProcessBuilder(Spark.sparkDir, Spark.sparkConfDir,
						new String[] { decodeWorkerString(""), Spark.this.getMasterUrl(), decodeWorkerString(""), Integer.toString(Spark.calculateSparkMaxAllowedCores()), decodeWorkerString(""), Integer.toString(Spark.calculateSparkMaxAllowedMemory()) + "" },
						Spark.environment);
				logger.debug(Spark.this.workerProcessBuilder.command().toString());

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ProcessUtil.waitForProcessExec(workerProcessBuilder, baos);
				String processExecOutput = new String(baos.toByteArray());
				logger.debug(processExecOutput);
				success = true;
				return;

			} catch (Exception e) {
				logger.debug(e);
			}
			success = false;
		}

		// decodes a string constant of the worker starter
		private String decodeWorkerString(String s) {
			// Same position-keyed XOR pass as the master starter's, with a different five-key
			// cycle.
			char[] chars = s.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 43;
					break;
				case 1:
					key = 80;
					break;
				case 2:
					key = 106;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 45;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	}

	/**
	 * A percentage from the system properties scales total memory in gigabytes; if reading the
	 * property throws, 80 percent is used, and the result is never below 1.
	 */
	public static int calculateSparkMaxAllowedMemory() {
		// rounded off the converted memory
		long totalMemory = ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE);
		try {
			int memPercent = SiteManager.getInstance().getSystemManager().getProperties().getInt(decode(prepare("")));
			// Integer division runs before rounding: 16 GB at 80 percent gives 1280 / 100 = 12,
			// while 1 GB gives 80 / 100 = 0, which becomes 1.
			return Math.round((totalMemory * memPercent) / 100) > 0 ? Math.round((totalMemory * memPercent) / 100) : 1;
		} catch (Exception ex) {
			logger.debug(ex);

			return Math.round((totalMemory * 80) / 100) > 0 ? Math.round((totalMemory * 80) / 100) : 1;
		}
	}

	/**
	 * Same scheme for cores: 6 cores at 80 percent gives 480 / 100 = 4, and 1 core gives 0, raised
	 * to 1.
	 */
	public static int calculateSparkMaxAllowedCores() {
		long totalCores = ResourceUtilizationUtil.getNumberOfCores();
		try {
			int coresPercent = SiteManager.getInstance().getSystemManager().getProperties().getInt(decode(prepare("")));
			return Math.round((totalCores * coresPercent) / 100) > 0 ? Math.round((totalCores * coresPercent) / 100) : 1;
		} catch (Exception ex) {
			logger.debug(ex);
			return Math.round((totalCores * 80) / 100) > 0 ? Math.round((totalCores * 80) / 100) : 1;
		}
	}

	private String getMasterUrl() throws AdminException {
		// The master id from this config is looked up in the config store, and the cluster URL is
		// read from that service's nested properties.
		String masterId = this.config.getString(decode(prepare("")));
		PlatformService ps = SiteManager.getInstance().getConfigStore().getPlatformService(masterId);
		return ps.toJSON().getJSONObject(decode(prepare(""))).getString(decode(prepare("")));
	}

	private void addAddressToCluster(String address) throws AdminException {
		// Rebuild the cluster URL unless this host is already part of it
		final String serviceId = this.config.getString(decode(prepare("")));
		final JSONObject properties = SiteManager.getInstance().getConfigStore().getPlatformService(serviceId).toJSON();
		final String clusterUrl = properties.getJSONObject(decode(prepare(""))).getString(decode(prepare("")));

		// A plain substring check, so any stored URL that contains the address text counts as
		// already including this host.
		if (clusterUrl.contains(address))
			return;

		// The URL is rebuilt from every available server machine rather than extended with this
		// one address.
		final String newClusterUrl = Spark.createClusterURL();
		properties.getJSONObject(decode(prepare(""))).put(decode(prepare("")), newClusterUrl);

		// The changed JSON is turned into a new platform service object and stored in place of the
		// old one.
		SiteManager.getInstance().getConfigStore().putPlatformService(PlatformServiceFactory.getInstance().create(properties));
	}

	public static String createClusterURL() throws AdminException {
		// When this flag is set, the loop stops after the first address.
		final boolean breakLoops = PlatformServicesManager.breakLoops;
		final Set<String> addresses = SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet();
		final StringBuffer sparkClusterStrBuffer = new StringBuffer();

		// The first entry gets a prefix and later ones a separator, each followed by address:7077;
		// two machines a and b give prefix, a:7077, separator, b:7077.
		for (final String address : addresses) {
			if (sparkClusterStrBuffer.length() > 0)
				sparkClusterStrBuffer.append("");
			else
				sparkClusterStrBuffer.append(decode(prepare("")));

			sparkClusterStrBuffer.append(address).append(':').append(SPARK_MASTER_PORT);

			if (breakLoops)
				break;
		}

		// With no available machines the result is an empty string.
		return sparkClusterStrBuffer.toString();
	}

	private void stopMaster() throws AdminException {
		Integer pid = null;
		try {
			// No matching process makes get(0) throw IndexOutOfBoundsException, which is treated
			// as already stopped.
			pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(decode(prepare(""))).get(0);
			// If the process survives this kill, an OS-level kill command is tried by PID.
			ProcessUtil.kill(pid, null, PathFinder.getPathToPkillExe());
			if (this.isMasterAlive())
				killProcess(pid, decode(prepare("")));
		} catch (IndexOutOfBoundsException e) {
			// no master process is running
		} catch (Exception ex) {
			logger.debug(decode(prepare("")) + AGSIPUtil.getFQLocalHost());
			// Any other failure is wrapped in an AdminException that propagates out of stop.
			throw new AdminException(decode(prepare("")) + ex);
		} finally {
			// The PID file is removed only when a PID was found and the process is gone.
			if ((pid != null) && (!this.isMasterAlive())) {
				File pidFile = ProcessUtil.getPidFile(pid.toString(), PathFinder.getPidsDir(false));
				if (pidFile.exists())
					FileUtil.deleteFiles(new String[] { pidFile.getAbsolutePath() });
			}
		}
	}

	private void stopWorker() throws AdminException {
		Integer pid = null;
		try {
			// Same two-stage kill and PID-file cleanup as stopMaster, applied to the worker's
			// command line.
			pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(decode(prepare(""))).get(0);
			ProcessUtil.kill(pid, null, PathFinder.getPathToPkillExe());
			if (this.isWorkerAlive())
				killProcess(pid, decode(prepare("")));
		} catch (IndexOutOfBoundsException e) {
			// no worker process is running
		} catch (Exception ex) {
			logger.debug(decode(prepare("")) + AGSIPUtil.getFQLocalHost());
			throw new AdminException(decode(prepare("")) + ex);
		} finally {
			if ((pid != null) && (!this.isWorkerAlive())) {
				File pidFile = ProcessUtil.getPidFile(pid.toString(), PathFinder.getPidsDir(false));
				if (pidFile.exists())
					FileUtil.deleteFiles(new String[] { pidFile.getAbsolutePath() });
			}
		}
	}

	/**
	 * Builds a kill command for the PID that differs between Windows and other systems, runs it,
	 * and reads its output. It returns false when the Windows output contains a failure marker,
	 * when the exit code elsewhere is non-zero, or when running it throws.
	 */
	protected static boolean killProcess(final int pid, String processName) {
		final boolean breakLoops = PlatformServicesManager.breakLoops;
		String kill = decode(prepare("")) + pid;
		final boolean isWindows = OSUtil.isWindows();
		if (!isWindows)
			kill = decode(prepare("")) + pid;
		try {
			final Process process = Runtime.getRuntime().exec(kill);
			final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			final StringBuilder sb = new StringBuilder();
			// With breakLoops set, only the first output line is kept.
			while ((line = in.readLine()) != null) {
				sb.append(line);
				if (breakLoops)
					break;
			}
			final String killOutput = sb.toString().trim();
			// waitFor must come first, because exitValue throws if the process has not finished.
			process.waitFor();
			final int exitValue = process.exitValue();
			process.destroy();
			if (isWindows && killOutput.contains(decode(prepare("")))) {
				logger.debug(decode(prepare("")) + processName + decode(prepare("")) + AGSIPUtil.getFQLocalHost());
				logger.debug(killOutput);
				return false;
			}
			else if (!isWindows && exitValue != 0) {
				logger.debug(decode(prepare("")) + processName + decode(prepare("")) + AGSIPUtil.getFQLocalHost());
				logger.debug(killOutput);
				return false;
			}
		}
		catch (Exception ex) {
			logger.debug(decode(prepare("")) + processName + decode(prepare("")) + AGSIPUtil.getFQLocalHost());
			return false;
		}
		return true;
	}

	// undoes the extra scramble applied to encoded strings shorter than two characters
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		// Input of any other length, including empty, is returned unchanged.
		if (chars.length == 1) {
			chars[0] ^= 4;
		}
		return chars;
	}

	// decodes a string constant of this class
	private static String decode(char[] chars) {
		// Changes the given array in place, XORing each character with a key chosen by its
		// position modulo 5, then returns the interned string.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 18;
				break;
			case 1:
				key = 10;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 111;
				break;
			default:
				key = 4;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
