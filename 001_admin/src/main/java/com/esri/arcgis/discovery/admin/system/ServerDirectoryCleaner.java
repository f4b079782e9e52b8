/*
 * Periodically walks every jobs directory of the site and cleans, for each GP service of each
 * folder in the config store, that service's subfolder when it exists. For each service folder,
 * cleanServiceDirectory builds a status cache, asks it about every job folder, and deletes the
 * expired ones. It then filters the files that remain and saves the cache, so each run starts from
 * what the previous one stored.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;

/**
 * Deletes the folders of expired GP jobs from the site's jobs directories. A GP service keeps its jobs in
 * <code>&lt;jobs directory&gt;/&lt;[folder/]service, lower case&gt;/&lt;job id&gt;</code>; whether a job's folder
 * has expired is decided by GPJobsCleanerStatusCache from the job's status, the directory timeout and the
 * service's longest usage time.
 */
class ServerDirectoryCleaner implements Runnable {

	private final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	private final SystemManager manager;
	/**
	 * Milliseconds a finished job folder is kept; SystemManager passes 360 minutes, which is
	 * 21,600,000.
	 */
	private final long directoryTimeout;

	/**
	 * @param directoryTimeout milliseconds a finished job's folder is kept
	 */
	ServerDirectoryCleaner(SystemManager manager, long directoryTimeout) {
		this.manager = manager;
		this.directoryTimeout = directoryTimeout;
	}

	public void run() {
		try {
			ConfigStore store = manager.getConfigStore();
			// With no config store there is nothing to scan, so this run ends and the next
			// scheduled run tries again.
			if (store == null) {
				return;
			}
			for (ServerDirectory dir : manager.getAllDirectories(ServerDirectoryType.JOBS)) {
				for (Folder folder : store.getAllFolders()) {
					for (Service service : store.getAllServices(folder.getName())) {
						// The subfolder name is the classic folder-qualified service name in lower
						// case, matching the layout in the class comment.
						File serviceDir = new File(dir.getDirectoryPath(),
								ServiceNameBuilder.buildClassicFQServiceName(folder.getName(), service.getName(), null).toLowerCase());
						if (serviceDir.isDirectory()) {
							// The usage time is multiplied by 1000 to make milliseconds, so 600
							// becomes 600000.
							cleanServiceDirectory(serviceDir, service.getMaxUsageTime() * 1000L);
						}
					}
				}
			}
		} catch (RuntimeException e) {
			logger.debug(e);
		}
	}

	/**
	 * Deletes the expired job folders of one service, then the files left beside job folders that are gone.
	 *
	 * @param serviceTimeout the service's longest usage time in milliseconds
	 */
	void cleanServiceDirectory(File serviceDir, long serviceTimeout) {
		GPJobsCleanerStatusCache cache = new GPJobsCleanerStatusCache(serviceDir, directoryTimeout, serviceTimeout);
		File[] jobDirs = serviceDir.listFiles(new SystemFileFilter(manager));
		if (jobDirs != null) {
			for (File jobDir : jobDirs) {
				if (jobDir.isDirectory() && cache.isJobExpired(jobDir.getName())) {
					FileUtil.deleteDir(jobDir.getPath());
					// Dropping the entry keeps the stored cache from still listing a folder that
					// was just deleted.
					cache.remove(jobDir.getName());
				}
			}
		}
		serviceDir.listFiles(new StaleFileFilter(this));
		// Saved last, after every removal above, so the stored cache matches the folders left on
		// disk.
		cache.store();
	}
}
