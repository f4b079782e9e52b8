/*
 * Coordinates platform services across the machines of a site: service definitions and their
 * configured state come from the config store, and each service is started, stopped, reset or
 * queried on this host directly and on every other registered machine through an AdminClient
 * carrying a freshly generated admin token. Cluster-wide start and stop hold the site workflow
 * lock, write a transitional state (STARTING or STOPPING) before acting and a final state
 * afterwards, so other callers can see the progress in the store. Per-machine results are gathered
 * by machine name into a PlatformServiceStatus, and a failure on one remote machine becomes
 * UNKNOWN rather than ending the loop. The methods ending in Local act on this host only, with no
 * lock and no state write. initialize must run before the store-backed methods, since siteManager
 * starts out null.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlatformServicesManager implements ResourceManager {
	/**
	 * Set only by initialize; nearly every method reaches the config store through it, so calling
	 * them before initialize fails with a NullPointerException.
	 */
	SiteManager siteManager = null;
	private Logger logger = LoggerFactory.getAdminLogger(
			PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());

	public static final String PARAM_PLATFORM_SERVICES = "";

	public static final String PARAM_PLATFORM_SERVICES_SPARK_WORKERS = "";

	public static final String PARAM_PLATFORM_SERVICES_SPARK_WEBUI_ADDRESS = "";

	/**
	 * Static, so it is shared by every instance and overwritten by each initialize call;
	 * getServiceHealthLocal appends it to a table constant, Base64-encodes the result and puts it
	 * in a request header.
	 */
	public static String sparkWebUIPassword = null;

	@Override
	public void initialize(final ConfigStore configStore,
			final SiteManager siteManager) throws AdminException {
		this.siteManager = siteManager;
		sparkWebUIPassword = CertificateManager.getKeystorePassword();
	}

	/**
	 * No service data is cached in this class, so a store refresh needs no work here.
	 */
	@Override
	public void refresh(final ConfigStore configStore) throws AdminException {
	}

	@Override
	public void cleanup() throws AdminException {
	}

	@Override
	public ConfigStore getConfigStore() {
		return this.siteManager.getConfigStore();
	}

	public List<PlatformService> getServices() throws AdminException {
		return this.siteManager
				.getConfigStore().getAllPlatformServices();
	}

	public PlatformService getServiceById(final String serviceId)
			throws AdminException {
		return this.siteManager.getConfigStore()
				.getPlatformService(serviceId);
	}

	/**
	 * Linear scan over all configured services, keeping those whose type is identical (==) to the
	 * argument; the result is a new list, empty when nothing matches.
	 */
	public List<PlatformService> getServicesByType(
			final PlatformServiceType type) throws AdminException {
		final List<PlatformService> matchingServices = new ArrayList<PlatformService>();
		final List<PlatformService> configuredServices = getServices();

		for (final PlatformService service : configuredServices) {
			if (service.getType() == type) {
				matchingServices.add(service);
			}
		}

		return matchingServices;
	}

	/**
	 * The configured state always comes from the store; runtime states are gathered only when that
	 * state is STARTING or STARTED, so for a stopped service the result carries the configured
	 * state alone. This host's state comes from service.status(), and every other machine is asked
	 * through an AdminClient. A failure outside the per-machine loop is logged and wrapped in
	 * AdminException.
	 */
	public PlatformServiceStatus getServiceStatusById(final String serviceId)
			throws AdminException {
		final PlatformServiceStatus status = new PlatformServiceStatus();

		try {
			final State confState = this.siteManager.getConfigStore()
					.getPlatformServiceStatus(serviceId);
			status.setConfiguredState(confState);
			if ((confState == State.STARTING) || (confState == State.STARTED)) {
				final PlatformService service = getServiceById(serviceId);
				State state = service.status();
				status.setRtState(AGSIPUtil.getFQLocalHost(), state);
				final String token = AdminTokenUtil
						.generateAdminToken(this.siteManager.getConfigStore());
				final ServerMachine[] machines = this.siteManager
						.getServerMachineManager().getAllServerMachines();
				for (final ServerMachine machine : machines) {
					try {
						// This host is skipped because its state was already recorded above; the
						// name match is exact and case-sensitive, unlike the case-insensitive
						// match in resetService and getServiceHealth.
						if (!AGSIPUtil.getFQLocalHost().equals(
								machine.getMachineName())) {
							final AdminClient adminClient = new AdminClient(
									machine.getAdminURL(), token);
							state = adminClient
									.getPlatformServiceStatusLocal(service
											.getId());
							status.setRtState(machine.getMachineName(), state);
						}
					} catch (final Exception e) {
						this.logger.debug(PlatformServicesManager.stringTable[18]
								+ machine.getMachineName());
						status.setRtState(machine.getMachineName(),
								State.UNKNOWN);
					}

				}

			}

		} catch (final Exception e) {
			this.logger.debug(PlatformServicesManager.stringTable[17]
					+ serviceId);
			throw new AdminException(e);
		}

		return status;
	}

	/**
	 * Reads the runtime state on this host only and does not look at the configured state in the
	 * store.
	 */
	public State getServiceStatusByIdLocal(final String serviceId)
			throws AdminException {
		final PlatformService service = getServiceById(serviceId);
		return service.status();
	}

	/**
	 * If the configured state is already STARTED, the current status is returned before the lock
	 * is taken. Otherwise the service starts locally, then on each other machine. For example,
	 * with three machines where one refuses the connection, the result holds two runtime states
	 * plus UNKNOWN for that machine, and the configured state is still STARTED.
	 */
	public PlatformServiceStatus startService(final String serviceId)
			throws AdminException {
		final PlatformServiceStatus status = new PlatformServiceStatus();
		final ConfigStore configStore = this.siteManager.getConfigStore();
		final PlatformService service = configStore
				.getPlatformService(serviceId);
		boolean locked = false;
		try {
			this.logger.debug(PlatformServicesManager.stringTable[12]
					+ serviceId);
			final PlatformServiceStatus serviceState = getServiceStatusById(serviceId);
			if (serviceState.getConfiguredState() == State.STARTED) {
				return serviceState;
			}

			// The lock is taken only after the early-return check. The locked flag lets the
			// finally block release it only when this call actually holds it, including when
			// acquisition times out.
			configStore
					.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
			locked = true;
			// STARTING is written before the local start, so a concurrent getServiceStatusById
			// already queries runtime states while the start is in progress.
			configStore.putPlatformServiceStatus(service, State.STARTING);
			State state = service.start();
			status.setRtState(AGSIPUtil.getFQLocalHost(), state);
			final String token = AdminTokenUtil
					.generateAdminToken(this.siteManager.getConfigStore());
			for (final ServerMachine machine : this.siteManager
					.getServerMachineManager().getAllServerMachines()) {
				try {
					if (!AGSIPUtil.getFQLocalHost().equals(
							machine.getMachineName())) {
						this.logger.debug(PlatformServicesManager.stringTable[10]
								+ serviceId
								+ PlatformServicesManager.stringTable[11]
								+ machine);
						// A machine whose name fails isValidHost is not contacted. It is only
						// flagged with setSynchronize(true), and no state is recorded for it in
						// the result.
						if (AGSIPUtil.isValidHost(machine.getMachineName())) {
							final AdminClient adminClient = new AdminClient(
									machine.getAdminURL(), token);
							state = adminClient.startPlatformServiceLocal(
									service.getId(), false);
							status.setRtState(machine.getMachineName(), state);
						} else {
							this.logger.debug(PlatformServicesManager.stringTable[16]
									+ machine
									+ PlatformServicesManager.stringTable[9]
									+ PlatformServicesManager.stringTable[15]);

							machine.setSynchronize(true);
						}

					}

				} catch (final Exception e) {
					this.logger.debug(PlatformServicesManager.stringTable[13]
							+ serviceId + PlatformServicesManager.stringTable[14]
							+ machine);
					status.setRtState(machine.getMachineName(), State.UNKNOWN);
				}

			}

			// Reached even when some remote machines failed, because those failures are caught per
			// machine; only a local start, lock or store failure reaches the outer catch.
			this.siteManager.getConfigStore().putPlatformServiceStatus(service,
					State.STARTED);
			status.setConfiguredState(State.STARTED);
		} catch (final Exception e) {
			// On failure the configured state falls back to STOPPED. The null check covers an id
			// with no stored definition, where the later calls fail first.
			if (service != null) {
				this.siteManager.getConfigStore().putPlatformServiceStatus(service,
						State.STOPPED);
			}
			this.logger.debug(PlatformServicesManager.stringTable[8] + serviceId);
			this.logger.debug(e);
			throw new AdminException(e);
		} finally {
			if (locked) {
				configStore.releaseSiteWorkflowLock();
			}
		}

		return status;
	}

	/**
	 * Starts the service on this host only. Any failure, including an unknown id, is logged with
	 * the id and the host name and then rethrown as AdminException.
	 */
	public State startServiceLocal(final String serviceId)
			throws AdminException {
		this.siteManager.getConfigStore();
		try {
			final PlatformService service = this.siteManager.getConfigStore()
					.getPlatformService(serviceId);
			return service.start();
		} catch (final Exception e) {
			this.logger.debug(String.format(
					PlatformServicesManager.stringTable[21], serviceId,
					AGSIPUtil.getFQLocalHost()));

			this.logger.debug(e);
			throw new AdminException(e);
		}

	}

	/**
	 * Acts only on services whose provider equals table entry 1, ignoring case, and returns
	 * quietly for others or for an unknown id. It stops the service cluster-wide, clears the local
	 * ZooKeeper base config dir on this host, asks each other machine to reset its own copy, then
	 * starts the service again.
	 */
	public void resetService(final String serviceId) throws Exception {
		try {
			final PlatformService service = this.siteManager.getConfigStore()
					.getPlatformService(serviceId);

			if ((service == null)
					|| (!service.getProvider().equalsIgnoreCase(
							PlatformServicesManager.stringTable[1]))) {
				return;
			}
			stopService(serviceId);

			SiteManager siteManagerObj = SiteManager.getInstance();
			final ServerMachine[] machines = siteManagerObj
					.getServerMachineManager().getAllServerMachines();
			final String token = AdminTokenUtil
					.generateAdminToken(siteManagerObj.getConfigStore());

			for (final ServerMachine machine : machines) {
				if (machine.getMachineName().equalsIgnoreCase(
						AGSIPUtil.getFQLocalHost())) {
					ZooKeeper.removeZKBaseConfigDir();
				} else {
					try {
						final AdminClient adminClient = new AdminClient(
								machine.getAdminURL(), token);
						adminClient.resetPlatformServiceLocal(serviceId);
					} catch (final AdminClientException e) {
						this.logger.debug(PlatformServicesManager.stringTable[0] + machine);
						this.logger.debug(e);
					}
				}
			}

			startService(serviceId);

		} catch (final Exception e) {
			this.logger.debug(e);
			// A failure whose cause is a NullPointerException is reported as a not-found message
			// naming the service id and this host; any other failure is wrapped as is.
			if (e.getCause() instanceof NullPointerException) {
				throw new AdminException(AgsadminLogCode.PLATFORM_SERVICE_NOT_FOUND
						.params(serviceId, AGSIPUtil.getFQLocalHost()).message());
			} else {
				throw new AdminException(e);
			}
		}
	}

	/**
	 * Builds a JSON object keyed by machine name, holding each machine's health report. A machine
	 * whose call fails is left out entirely instead of being marked, so an empty object can mean
	 * that every machine failed.
	 */
	public JSONObject getServiceHealth(String serviceId) throws Exception {
		SiteManager siteManagerObj = SiteManager.getInstance();
		final ServerMachine[] machines = siteManagerObj
				.getServerMachineManager().getAllServerMachines();
		final String token = AdminTokenUtil
				.generateAdminToken(siteManagerObj.getConfigStore());
		JSONObject healthResponse = new JSONObject();

		for (final ServerMachine machine : machines) {
			if (machine.getMachineName().equalsIgnoreCase(
					AGSIPUtil.getFQLocalHost())) {
				try {
					healthResponse.put(machine.getMachineName(),
							getServiceHealthLocal(serviceId));
				} catch (Exception e) {
					this.logger.debug(e);
				}
			} else {
				try {
					final AdminClient adminClient = new AdminClient(
							machine.getAdminURL(), token);
					JSONObject machineHealthInfo = adminClient
							.getPlatformServiceHealthLocal(serviceId);
					healthResponse.put(machine.getMachineName(),
							machineHealthInfo);
				} catch (Exception e) {
					this.logger.debug(e);
				}
			}
		}

		return healthResponse;
	}

	/**
	 * Applies only when the provider equals table entry 30, ignoring case; otherwise it returns an
	 * empty object. The URL is built from this host's fully qualified name and
	 * Spark.SPARK_MASTER_WEB_UI_HTTPS_PORT, and the GET sends an empty entity list and one header.
	 */
	public JSONObject getServiceHealthLocal(String serviceId)
			throws AdminException {
		PlatformService service = this.siteManager.getConfigStore()
				.getPlatformService(serviceId);
		if ((service == null)
				|| (!service.getProvider().equalsIgnoreCase(
						PlatformServicesManager.stringTable[30]))) {
			return new JSONObject();
		}

		try {
			String sparkMasterWebUrl = PlatformServicesManager.stringTable[31]
					+ AGSIPUtil.getFQLocalHost() + "" + Spark.SPARK_MASTER_WEB_UI_HTTPS_PORT
					+ PlatformServicesManager.stringTable[24];
			ArrayList entity = new ArrayList();
			HashMap headers = new HashMap();
			headers.put(
					PlatformServicesManager.stringTable[25],
					PlatformServicesManager.stringTable[28]
							+ StringUtil.encodeBase64(PlatformServicesManager.stringTable[29]
									+ sparkWebUIPassword));

			JSONObject sparkMasterResp = HttpUtil.getFromURL(sparkMasterWebUrl,
					entity, headers);

			// For each worker entry that has the key in table entry 27, the key in table entry 23
			// is removed. A JSON error is only logged, and the response is returned with whichever
			// workers were already processed.
			try {
				JSONArray workers = sparkMasterResp
						.getJSONArray(PlatformServicesManager.stringTable[26]);
				for (int i = 0; i < workers.length(); i++) {
					JSONObject worker = workers.getJSONObject(i);

					if (worker
							.has(PlatformServicesManager.stringTable[27])) {
						worker.remove(PlatformServicesManager.stringTable[23]);
					}
				}
			} catch (JSONException e) {
				this.logger.debug(e);
			}
			return sparkMasterResp;
		} catch (Exception e) {
			this.logger.debug(e);
		}
		// Any other failure, such as an HTTP error, also gives an empty object, so callers cannot
		// tell a failed request from a provider that does not apply.
		return new JSONObject();
	}

	/**
	 * Unlike startService there is no early return: the lock is always taken and STOPPING written,
	 * even for a service that is already stopped. Remote failures become UNKNOWN, and STOPPED is
	 * recorded at the end.
	 */
	public PlatformServiceStatus stopService(final String serviceId)
			throws AdminException {
		final PlatformServiceStatus status = new PlatformServiceStatus();
		final ConfigStore configStore = this.siteManager.getConfigStore();
		final PlatformService service = this.siteManager.getConfigStore()
				.getPlatformService(serviceId);
		boolean locked = false;
		try {
			this.logger.debug(PlatformServicesManager.stringTable[7] + serviceId);
			configStore
					.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
			locked = true;
			this.siteManager.getConfigStore().putPlatformServiceStatus(service,
					State.STOPPING);
			State state = service.stop();
			status.setRtState(AGSIPUtil.getFQLocalHost(), state);
			final String token = AdminTokenUtil
					.generateAdminToken(this.siteManager.getConfigStore());
			for (final ServerMachine machine : this.siteManager
					.getServerMachineManager().getAllServerMachines()) {
				try {
					if (!AGSIPUtil.getFQLocalHost().equals(
							machine.getMachineName())) {
						if (AGSIPUtil.isValidHost(machine.getMachineName())) {
							final AdminClient adminClient = new AdminClient(
									machine.getAdminURL(), token);
							state = adminClient
									.stopPlatformServiceLocal(service.getId());
							status.setRtState(machine.getMachineName(), state);
						} else {
							this.logger.debug(PlatformServicesManager.stringTable[3]
									+ machine
									+ PlatformServicesManager.stringTable[6]
									+ PlatformServicesManager.stringTable[4]);
							// As in startService, a machine that fails isValidHost is only flagged
							// for synchronization and gets no entry in the result.
							machine.setSynchronize(true);
						}
					}
				} catch (final Exception e) {
					this.logger.debug(PlatformServicesManager.stringTable[2] + serviceId);
					this.logger.debug(e);
					status.setRtState(machine.getMachineName(), State.UNKNOWN);
				}

			}

			this.siteManager.getConfigStore().putPlatformServiceStatus(service,
					State.STOPPED);
			status.setConfiguredState(State.STOPPED);
		} catch (final Exception e) {
			this.logger.debug(PlatformServicesManager.stringTable[5] + serviceId);
			this.logger.debug(e);
			// On failure the configured state is set to whatever this host currently reports from
			// service.status(), rather than to a fixed value.
			if (service != null) {
				this.siteManager.getConfigStore().putPlatformServiceStatus(service,
						service.status());
			}

			throw new AdminException(e);
		} finally {
			if (locked) {
				configStore.releaseSiteWorkflowLock();
			}
		}

		return status;
	}

	/**
	 * Stops the service on this host only, with no lock and no store write; failures are logged
	 * with the id and host and then rethrown as AdminException.
	 */
	public State stopServiceLocal(final String serviceId)
			throws AdminException {
		this.siteManager.getConfigStore();
		try {
			this.logger.debug(getClass().getSimpleName()
					+ PlatformServicesManager.stringTable[19]);
			PlatformService service = this.siteManager.getConfigStore()
					.getPlatformService(serviceId);
			return service.stop();
		} catch (final Exception e) {
			this.logger.debug(String.format(
					PlatformServicesManager.stringTable[20], serviceId,
					AGSIPUtil.getFQLocalHost()));
			this.logger.debug(e);
			throw new AdminException(e);
		}

	}

	/**
	 * Stops locally only the services whose configured state is exactly STARTED, so services in
	 * STARTING are left running. The first failure ends the loop, leaving any later services
	 * untouched.
	 */
	public void stopAllServiceLocal() throws AdminException {
		try {
			for (final PlatformService platformService : getServices()) {
				if (this.siteManager
						.getConfigStore()
						.getPlatformServiceStatus(platformService.getId()) == State.STARTED) {
					stopServiceLocal(platformService.getId());
				}
			}
		} catch (final Exception e) {
			this.logger.debug(String.format(
					PlatformServicesManager.stringTable[22], AGSIPUtil.getFQLocalHost()));
			throw new AdminException(e);
		}
	}

	/**
	 * The holder class is loaded on the first getInstance call, so the single instance is created
	 * then. getInstance does not call initialize, so that must still happen before use.
	 */
	private static class InstanceHolder {
		private static final PlatformServicesManager INSTANCE = new PlatformServicesManager();
	}

	public static PlatformServicesManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public static boolean breakLoops = false;
	private static final String[] stringTable;
	static {
		// All 32 table entries are decoded once, when the class is loaded, and the index-based
		// lookups throughout the class read from the decoded array.
		final String[] encodedStrings = { "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		final String[] decodedStrings = new String[32];
		for (int index = 0; index < encodedStrings.length; index++) {
			decodedStrings[index] = decodeString(encodedStrings[index]);
		}
		stringTable = decodedStrings;
	}

	/** Reverses the XOR masking applied to the embedded string constants. */
	private static String decodeString(final String encoded) {
		// The mask cycles with period five by position: character i uses the value chosen by i %
		// 5. For example, position 7 gives 7 % 5 = 2, so that character is XORed with 121. XOR is
		// its own inverse, so the same routine both masks and unmasks.
		final char[] chars = encoded.toCharArray();
		int index = 0;
		// The do-while body would read chars[0] before any bounds check, so a zero-length input
		// must skip the loop entirely.
		if (chars.length > 0)
		do {
			final int mask;
			switch (index % 5) {
			case 0:
				mask = 100;
				break;
			case 1:
				mask = 53;
				break;
			case 2:
				mask = 121;
				break;
			case 3:
				mask = 22;
				break;
			default:
				mask = 67;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		} while (index < chars.length);
		// Interning means equal decoded strings share a single instance.
		return new String(chars).intern();
	}
}
