/*
 * Keeps one SiteManager per JVM, and it connects lazily to the site's config store. The first
 * getConfigStore call connects through ConfigStoreFactory and initializes each resource manager
 * with the store. reinitialize reconnects and refreshes the managers, and disconnectFromSite
 * deletes the connection and cleans them up. The manager getters force that connection first. The
 * configStore field is read and written only under the instance lock.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.SecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;
import com.esri.arcgis.discovery.admin.security.impl.ConfigStorePermissionManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ads.RelationalDatastoreTypeResourceManager;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

import java.util.HashMap;
import java.util.Map;

/**
 * The site this machine belongs to: its config store, reached through the connection kept under etc, and the
 * managers that work on it.
 */
public class SiteManager {

	public static boolean flowSwitch = false;
	public static boolean siteFlag = false;
	public static boolean controlFlag = false;
	public static boolean toggleFlag = false;
	public static boolean globalToggle = false;

	/** Milliseconds to wait for the site workflow lock. */
	public static long _maxLockWaitTime = readMaxLockWaitTime();

	private static final long DEFAULT_MAX_LOCK_WAIT_MINS = 1L;
	private static final String UPLOADS_DIR = "uploads";

	private static SiteManager instance;

	private final ServiceManager serviceManager = new ServiceManager();
	private final ServerMachineManager serverMachineManager = new ServerMachineManager();
	private final ClusterManager clusterManager = new ClusterManager();
	private final SystemManager systemManager = new SystemManager();
	private final RelationalDatastoreTypeResourceManager relationalDatastoreTypeManager = RelationalDatastoreTypeResourceManager.getInstance();
	/**
	 * The managers that receive initialize, refresh and cleanup, in this array order.
	 */
	private final ResourceManager[] resourceManagers = { serviceManager, serverMachineManager, clusterManager, systemManager,
			relationalDatastoreTypeManager, AsyncJobsManager.getInstance(), PlatformServicesManager.getInstance() };
	/**
	 * Not in the array above, so it never receives the config store from this class.
	 */
	private final DataspaceManager dataspaceManager = new DataspaceManager();

	/**
	 * Null until the first successful connection, and null again after disconnectFromSite.
	 */
	private ConfigStore configStore;
	private TokenManager adminTokenManager;

	/** Property of the admin token manager: the key its tokens are encrypted with (the site's password). */
	public static final String ADMIN_TOKEN_KEY_PROPERTY = "sharedKey";

	private SiteManager() {
	}

	public static synchronized SiteManager getInstance() {
		if (instance == null) {
			instance = new SiteManager();
		}
		return instance;
	}

	private static long readMaxLockWaitTime() {
		long minutes = DEFAULT_MAX_LOCK_WAIT_MINS;
		try {
			minutes = Long.parseLong(AdminProperties.get(AdminProperties.MAX_LOCK_WAIT_TIME_MINS).trim());
		} catch (RuntimeException | LinkageError e) {
			// admin properties can't be read: keep the default
		}
		return minutes * 60L * 1000L;
	}

	/**
	 * @return true if this machine has a connection to a site
	 */
	public boolean isSiteConfigured() {
		return ConfigStoreFactory.isConnected();
	}

	/**
	 * @return true if this machine has a connection to a site and the site's config store can be reached
	 */
	public boolean isSiteReady() {
		if (!isSiteConfigured()) {
			return false;
		}
		try {
			// Connection failures surface as AdminException, a RuntimeException, and so turn into
			// false here.
			getConfigStore();
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * @return the site's config store, connected on first use
	 */
	public synchronized ConfigStore getConfigStore() throws AdminException {
		if (configStore == null) {
			// The field is set only after every manager has been initialized; if one throws, it
			// stays null, and the next call connects and initializes all managers again.
			ConfigStore store = connect();
			for (ResourceManager manager : resourceManagers) {
				manager.initialize(store, this);
			}
			configStore = store;
		}
		return configStore;
	}

	private static ConfigStore connect() throws AdminException {
		try {
			return ConfigStoreFactory.getConfigStore();
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Connects again to the site's config store and hands the new connection to the managers.
	 */
	public synchronized void reinitialize() throws AdminException {
		ConfigStore store = connect();
		for (ResourceManager manager : resourceManagers) {
			// Managers get initialize when the site was never connected and refresh otherwise; the
			// field is replaced only after all of them succeed.
			if (configStore == null) {
				manager.initialize(store, this);
			} else {
				manager.refresh(store);
			}
		}
		configStore = store;
	}

	/**
	 * Makes this machine leave its site: the connection is deleted and the managers let go of the store.
	 */
	public synchronized void disconnectFromSite() throws AdminException {
		try {
			ConfigStoreFactory.deleteConfigStoreConnection();
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		} finally {
			// Runs even when deleting the connection fails, so the managers let go of the store
			// and the next getConfigStore reconnects.
			for (ResourceManager manager : resourceManagers) {
				manager.cleanup();
			}
			configStore = null;
		}
	}

	public boolean isSiteReadOnly() throws AdminException {
		return getConfigStore().getSiteMode() == SiteMode.SITE_MODE.READ_ONLY;
	}

	/**
	 * Records the site's mode.
	 * @param synchronizeMachines whether every machine is to bring its local configuration in line afterwards
	 */
	public void writeSiteModeToConfigStore(SiteMode.SITE_MODE mode, boolean synchronizeMachines) throws AdminException {
		getConfigStore().putSiteMode(mode);
		if (synchronizeMachines) {
			// Each machine gets the synchronize flag together with the mode's name, such as
			// READ_ONLY.
			for (ServerMachine machine : serverMachineManager.getAllServerMachines()) {
				serverMachineManager.setSynchronizeFlag(true, machine.getMachineName(), mode.name());
			}
		}
	}

	public ServiceManager getServiceManager() throws AdminException {
		// Called for its side effect: it connects and initializes the managers before this one is
		// handed out.
		getConfigStore();
		return serviceManager;
	}

	public ServerMachineManager getServerMachineManager() throws AdminException {
		getConfigStore();
		return serverMachineManager;
	}

	public ClusterManager getClusterManager() throws AdminException {
		getConfigStore();
		return clusterManager;
	}

	public SecurityManager getSecurityManager() throws AdminException {
		// A new SecurityManager over the current store on every call.
		return new SecurityManager(getConfigStore());
	}

	public SystemManager getSystemManager() throws AdminException {
		getConfigStore();
		return systemManager;
	}

	public RelationalDatastoreTypeResourceManager getRelationalDatastoreTypeManager() throws AdminException {
		getConfigStore();
		return relationalDatastoreTypeManager;
	}

	/**
	 * @return the manager of the permissions given on the site's resources, or null while the site's config store
	 *         is not connected
	 */
	public synchronized PermissionManager getPermissionManager() {
		// Unlike the getters above, it never connects; it returns null until something else has
		// connected.
		return configStore == null ? null : new ConfigStorePermissionManager(configStore);
	}

	public DataspaceManager getDataspaceManager() {
		return dataspaceManager;
	}

	/**
	 * @return the items uploaded to this machine, kept under its local repository
	 */
	public UploadsManager getUploadsManager() {
		// A new UploadsManager on each call, rooted at the uploads folder of the local repository.
		return new UploadsManager(PathFinder.getDefaultLocalRepositoryDir(false) + File.separator + UPLOADS_DIR);
	}

	/**
	 * @return the token manager of the tokens the site's machines send each other; its key is the site's password,
	 *         so every machine of the site accepts them.
	 */
	public synchronized TokenManager getAdminTokenManager() throws AdminException {
		// Built once on first use and then kept; disconnectFromSite and reinitialize leave it as
		// it is. The site password is read at that first call, which connects to the site if
		// needed.
		if (adminTokenManager == null) {
			TokenManager manager = new AGSTokenManager();
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(ADMIN_TOKEN_KEY_PROPERTY, getConfigStore().getSitePassword());
			try {
				// A failure to initialize is rethrown as AdminException, and the field stays null,
				// so the next call tries again.
				manager.initialize(properties, null, null);
			} catch (AGSSecurityException e) {
				throw new AdminException(e);
			}
			adminTokenManager = manager;
		}
		return adminTokenManager;
	}
}
