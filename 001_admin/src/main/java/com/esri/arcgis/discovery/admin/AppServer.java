/*
 * Abstract base for the application-server back ends, with a shared instance chosen by the nested
 * AppServerHolder. The first access to the holder runs init, which picks GeronimoAppServer only
 * when the site is ready and the config store reports server info equal to a decoded name. In
 * every other case init picks RediscoveryAppServer, including when any exception is thrown.
 * getInstance and isAppServerGeronimo read the two static fields that init writes, and initialize
 * reruns the choice. The abstract methods are the operations each back end must supply: ports,
 * configuration, security, cluster join, start and stop, service deployment and state, and request
 * handling.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.rediscovery.actors.RediscoveryAppServer;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.AppServerUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class AppServer {

	protected static final String CLASS_GENERIC_SERVER_BEAN;
	protected static final String CLASS_GP_SERVER_BEAN;
	protected static final String CLASS_GP_SERVER_SYNC_BEAN;
	protected static final String CLASS_GP_JOB_EXECUTOR_MDB;
	protected static final String CLASS_GP_JOB_EXECUTOR_SINGLETON;
	/**
	 * Created once in the static block as a shared monitor object. appServer starts as null.
	 */
	protected static Object lock;
	protected static AppServer appServer;

	/**
	 * volatile makes a write from one thread visible to readers on other threads without locking.
	 */
	public volatile boolean runningInTestMode = false; 

	/**
	 * Has exactly three entries. getClassNameForServiceType compares a service type with entry 1,
	 * returns entry 2 on a match and falls back to entry 0 otherwise.
	 */
	private static final String[] serviceTypeClassNames;

	static {
		// Every class-name constant and table entry is decoded with the same five keys.
		CLASS_GP_JOB_EXECUTOR_MDB = decode("", 52, 121, 109, 62, 93);
		CLASS_GENERIC_SERVER_BEAN = decode("", 52, 121, 109, 62, 93);
		CLASS_GP_SERVER_BEAN = decode("", 52, 121, 109, 62, 93);
		CLASS_GP_JOB_EXECUTOR_SINGLETON = decode("", 52, 121, 109, 62, 93);
		CLASS_GP_SERVER_SYNC_BEAN = decode("", 52, 121, 109, 62, 93);

		serviceTypeClassNames = new String[3];
		serviceTypeClassNames[0] = decode("", 52, 121, 109, 62, 93);
		serviceTypeClassNames[1] = decode("", 52, 121, 109, 62, 93);
		serviceTypeClassNames[2] = decode("", 52, 121, 109, 62, 93);

		lock = new Object();
		appServer = null;
	}

	/**
	 * Restores an encoded string by XOR-ing each character with a rotating five-part key.
	 */
	private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = k0;
					break;
				case 1:
					key = k1;
					break;
				case 2:
					key = k2;
					break;
				case 3:
					key = k3;
					break;
				default:
					key = k4;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	/**
	 * Holder class: its static fields are set when it is first accessed, not when AppServer loads.
	 */
	public static class AppServerHolder {
		protected static AppServer INSTANCE = null;

		protected static boolean isAppServerGeronimo = false;

		/**
		 * Built from PathFinder directories during holder initialization. In the shown code it
		 * logs only failures from init.
		 */
		private static Logger logger =
				LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

		/**
		 * Compared case-insensitively against the server info read from the config store.
		 */
		private final static String geronimoServerInfoName = decode("", 56, 44, 85, 89, 61);


		static {
			init();
		}

		public static void init() {
			try {
				// When the site is not ready, init stops here without reading the config store.
				// Each branch sets both fields together, so the flag always matches the instance
				// type.
				if (! SiteManager.getInstance().isSiteReady()) {
					INSTANCE = new RediscoveryAppServer();
					isAppServerGeronimo = false;
					return;
				}
				final String appServerInfo = AppServerUtil.getAppServerInfoFromConfigStore();
				// StringUtils.isBlank is true for null, empty and whitespace-only text, so each of
				// these selects the rediscovery back end.
				if (StringUtils.isBlank(appServerInfo)) {
					INSTANCE = new RediscoveryAppServer();
					isAppServerGeronimo = false;
					return;
				}

				if (appServerInfo.equalsIgnoreCase(geronimoServerInfoName)) {
					INSTANCE = new GeronimoAppServer();
					isAppServerGeronimo = true;
					return;
				}		
				INSTANCE = new RediscoveryAppServer();
				isAppServerGeronimo = false;
			} catch (Exception e) {
				logger.debug(e);		
				INSTANCE = new RediscoveryAppServer();
				isAppServerGeronimo = false;
			}
		}
	}

	/**
	 * Returns whatever the most recent init stored, so the result can change after initialize is
	 * called.
	 */
	public static AppServer getInstance() throws Exception  {		
		return AppServerHolder.INSTANCE;
	}


	public static boolean isAppServerGeronimo() {
		return AppServerHolder.isAppServerGeronimo;
	}


	/**
	 * Reinitializes the app server instance.
	 */
	public static void initialize() {
		// The first call to initialize triggers the holder's static block, which already runs init
		// once. This call then runs it a second time.
		AppServerHolder.init();
	}


	public abstract Set<String> getAllPortNames();

	public abstract Map<String, Integer> assignPorts(final Map<String, Integer> portName2PortNumberMap, final int httpDefaultPort, final int httpsDefaultPort) throws Exception;

	public abstract void configure(final ServerMachineConfig myMachineData, final String httpPortName, final String httpsPortName) throws Exception;

	public abstract void setupSecurity(String username, String password) throws Exception;

	public abstract Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> additionalMachineConfigs) throws Exception;

	public abstract void joinCluster(final Cluster cluster, ServerMachineConfig[] additionalMachineConfigs, String httpPortName, String httpsPortName) throws Exception;

	public abstract void delete(String validUsername, String validPassword) throws Exception;

	public abstract void start(String username, String password, long timeToWait) throws Exception;

	public abstract void stop(String username, String password, long timeToWait) throws Exception;

	public abstract boolean isStarted(String validUsername, String validPassword) throws Exception;
	
	public abstract boolean isStartedOnMachine(String validUsername, String validPassword, ServerMachineConfig machineToScanOnly) throws Exception;

	public abstract byte[] createServiceArchive(String serviceDirName, Service service) throws Exception;

	public abstract void deployService(String folderName, String serviceName, String serviceType, InputStream in, boolean overwriteServiceDir) throws Exception;

	public abstract void undeployService(String folderName, String serviceName, String serviceType) throws Exception;

	/**
	 * Determines if a Service is started or not.  
	 * @param folderName  Folder Name or null if Service is on root.
	 * @param serviceName Service name
	 * @param serviceType Service type
	 * @param adminUserName Admin username
	 * @param adminPassword Admin password
	 * @return the service state
	 * @throws Exception
	 */
	public abstract int isServiceStarted(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword) throws Exception;

	public abstract int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword, ServerMachineConfig machineToScanOnly) throws Exception;


	/**
	 * Gets the ServiceStatInfo class associated with a service instance.  
	 * @param folderName  Folder Name or null if Service is on root.
	 * @param serviceName Service name
	 * @param serviceType Service type
	 * @param adminUserName Admin username
	 * @param adminPassword Admin password
	 * @return The ServiceStatInfo class associated with a service instance.
	 * @throws Exception
	 */
	public abstract ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword) throws Exception;

	public abstract ServiceStatInfo getServiceStatsOnMachine(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword, ServerMachineConfig machineToScanOnly) throws Exception;

	public abstract void cleanAllServices(String username, String password) throws Exception;

	public abstract Response handleRequest(String folderName, String serviceName, String serviceType, Request request) throws Exception;

	public abstract Response handleRequestNoWait(String folderName, String serviceName, String serviceType, Request request) throws Exception;

	public abstract Response handleCatalogRequest(Request request) throws Exception;

	public abstract void initializeAllServices() throws Exception;

	protected static String getClassNameForServiceType(Service service) {
		Args.checkForNull(service);

		// service.getType() is dereferenced directly, so a service with a null type throws
		// NullPointerException here. The match ignores case.
		if (service.getType().equalsIgnoreCase(serviceTypeClassNames[1])) {
			return serviceTypeClassNames[2];
		}
		return serviceTypeClassNames[0];
	}


}
