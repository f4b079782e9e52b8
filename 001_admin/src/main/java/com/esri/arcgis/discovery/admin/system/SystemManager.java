/*
 * Adds system settings, read from and written to the config store, on top of the store-backed
 * resource manager. It also owns one daemon thread that runs the licence check and the jobs
 * directory cleaner on fixed delays. initialize starts that thread after the base class is set up,
 * and cleanup stops it and clears the field so a later initialize can start it again.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.StoreResourceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Gives the site's system settings: deployment configuration, system properties and server directories.
 * While it is initialized it runs the site's licence check and the cleaning of the GP jobs directories
 * on their schedules.
 */
public class SystemManager extends StoreResourceManager {

	/** Minutes between two cleanings of the jobs directories. */
	static final long CLEAN_INTERVAL_MINUTES = 10;

	/** Minutes the folder of a finished GP job is kept. */
	static final long JOB_FOLDER_TIMEOUT_MINUTES = 6 * 60;

	/**
	 * Null while no tasks run; it is only read and set under this object's lock, in startTasks and
	 * cleanup.
	 */
	private ScheduledExecutorService scheduler;

	@Override
	public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
		// The base class must be initialized first, since both tasks read the config store through
		// this manager.
		super.initialize(configStore, siteManager);
		startTasks();
	}

	private synchronized void startTasks() {
		// The null check makes a second initialize leave the running tasks alone instead of
		// starting a second thread.
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "SystemTasks");
				// A daemon thread, so these background tasks never keep the JVM running.
				t.setDaemon(true);
				return t;
			});
			// The licence check runs at once and then CHECK_INTERVAL_MINUTES after each run ends;
			// both tasks share one thread, so they never overlap.
			scheduler.scheduleWithFixedDelay(new LicenseCheckTask(new LicenseManager(this)), 0, LicenseManager.CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES);
			// The cleaner first runs 10 minutes after start and keeps job folders for 360 minutes,
			// passed as 21,600,000 ms.
			scheduler.scheduleWithFixedDelay(new ServerDirectoryCleaner(this, TimeUnit.MINUTES.toMillis(JOB_FOLDER_TIMEOUT_MINUTES)),
					CLEAN_INTERVAL_MINUTES, CLEAN_INTERVAL_MINUTES, TimeUnit.MINUTES);
		}
	}

	@Override
	public synchronized void cleanup() throws AdminException {
		if (scheduler != null) {
			// shutdownNow interrupts a run that is in progress.
			scheduler.shutdownNow();
			scheduler = null;
		}
		super.cleanup();
	}

	/**
	 * @return the site's deployment configuration, or null if the site has none yet
	 */
	public DeploymentConfig getDeploymentConfig() throws AdminException {
		return configStore.getDeploymentConfig();
	}

	public void setDeploymentConfig(DeploymentConfig config) throws AdminException {
		configStore.putDeploymentConfig(config);
	}

	/**
	 * @return the system properties; empty when none are set
	 */
	public SystemProperties getProperties() throws AdminException {
		return configStore.getSystemProperties();
	}

	/**
	 * @return the server directories of the given type; empty when there are none
	 */
	public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException {
		// Matches the enum exactly, so asking for JOBS skips CACHE, OUTPUT and the other kinds.
		List<ServerDirectory> result = new ArrayList<ServerDirectory>();
		for (ServerDirectory dir : configStore.getAllServerDirectories()) {
			if (dir.getType() == type) {
				result.add(dir);
			}
		}
		return result.toArray(new ServerDirectory[0]);
	}
}
