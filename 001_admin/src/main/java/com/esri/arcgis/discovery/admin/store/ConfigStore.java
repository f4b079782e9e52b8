/*
 * Declares every read and write that the admin code makes on shared site configuration, keyed by
 * names such as folder, service name and type, machine, metric or job ID. A caller checks a
 * connection with validate or validateWithoutSiteStamp and then calls connect; in FSConfigStore
 * every other member fails until connect has run. Single-item getters return null where noted when
 * nothing is stored, and most puts replace the stored item. Two lock pairs with timeouts keep
 * site-wide workflows apart from each other and changes to one metric apart from each other.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.logging.LogConfig;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The site's configuration: everything that all machines of the site share.
 */
public interface ConfigStore {

	/**
	 * Checks that the connection points at a site, and at the site of its site stamp when it has one.
	 */
	void validate(ConfigStoreConnection connection) throws Exception;

	/**
	 * Checks that the connection points at a site.
	 */
	void validateWithoutSiteStamp(ConfigStoreConnection connection) throws Exception;

	/**
	 * FSConfigStore takes this as connect(connection, true), so documents are cached.
	 */
	void connect(ConfigStoreConnection connection) throws Exception;

	/**
	 * @param isCacheMode whether documents read are kept in memory until they change
	 */
	void connect(ConfigStoreConnection connection, boolean isCacheMode) throws Exception;

	/**
	 * Drops the documents kept in memory.
	 */
	void clearCache();

	/**
	 * In FSConfigStore this is a random UUID string made with the site and kept by every later
	 * write of the site document.
	 */
	String getSiteKey() throws AdminException;

	/**
	 * Like the key, this is made once when FSConfigStore creates the site; it is not the primary
	 * administrator's password.
	 */
	String getSitePassword() throws AdminException;

	/**
	 * @return the site's primary administrator, or null if the site has none
	 */
	User getSuperUser() throws AdminException;

	/**
	 * FSConfigStore answers true only when it holds at least one file for that machine, so an
	 * empty backup folder counts as no backup.
	 */
	boolean checkIfKeystoreBackupExists(ServerMachine machine) throws AdminException;

	/**
	 * toLocal picks which side's files overwrite the other's; files in the target that the source
	 * lacks are kept.
	 */
	void syncKeyStoreAndCertsWithConfigStore(String machineName, boolean toLocal) throws AdminException;

	/**
	 * @return the site's security configuration (the default one if the site has none stored)
	 */
	SecurityConfig getSecurityConfig() throws AdminException;

	/**
	 * FSConfigStore gives EDITABLE when no mode is stored.
	 */
	SiteMode.SITE_MODE getSiteMode() throws AdminException;

	/**
	 * FSConfigStore rewrites the whole site document with only the mode changed.
	 */
	void putSiteMode(SiteMode.SITE_MODE mode) throws AdminException;

	/**
	 * @return the folders, the root folder ("") first
	 */
	Folder[] getAllFolders() throws AdminException;

	/**
	 * @return the folder, or null if there is none of that name
	 */
	Folder getFolder(String folderName) throws AdminException;

	/**
	 * In FSConfigStore the root folder ("" or null) exists once the site has been created.
	 */
	boolean existsFolder(String folderName) throws AdminException;

	/**
	 * FSConfigStore stores no description for the root folder and ignores it here.
	 */
	void putFolder(Folder folder) throws AdminException;

	/**
	 * A folder name of null or "" names the root folder.
	 */
	Service[] getAllServices(String folderName) throws AdminException;

	/**
	 * @return the service, or null if there is none
	 */
	Service getService(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * FSConfigStore refuses a folder that does not exist yet, with FOLDER_DOES_NOT_EXIST, and
	 * replaces any service of the same name and type.
	 */
	void putService(String folderName, Service service) throws AdminException;

	/**
	 * Leaves the service's item information and permissions in place; removePermissions removes
	 * the latter.
	 */
	void removeService(String folderName, String serviceName, String serviceType) throws AdminException;

	ServerMachine[] getAllServerMachines() throws AdminException;

	/**
	 * @return the machine, or null if it is not registered with the site
	 */
	ServerMachine getServerMachine(String machineName) throws AdminException;

	/**
	 * Stores the machine's registration; FSConfigStore keeps it in one document together with the
	 * machine's configuration.
	 */
	void putServerMachine(ServerMachine machine) throws AdminException;

	/**
	 * @return the machine's configuration, or null if it is not registered with the site
	 */
	ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException;

	/**
	 * Goes into the same document as putServerMachine, so the two can be written in either order.
	 */
	void putServerMachineConfig(ServerMachineConfig config) throws AdminException;

	void removeServerMachine(String machineName) throws AdminException;

	/**
	 * @return the cluster, or null if there is none of that name
	 */
	Cluster getCluster(String clusterName) throws AdminException;

	Cluster[] getAllClusters() throws AdminException;

	/**
	 * @return the deployment configuration, or null if none is set
	 */
	DeploymentConfig getDeploymentConfig() throws AdminException;

	void putDeploymentConfig(DeploymentConfig config) throws AdminException;

	/**
	 * @return the system properties; empty when none are set
	 */
	SystemProperties getSystemProperties() throws AdminException;

	ServerDirectory[] getAllServerDirectories() throws AdminException;

	/**
	 * Takes the lock that keeps site-wide workflows apart, waiting up to the given time.
	 */
	void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException;

	/**
	 * Releases the site workflow lock; does nothing if it is not held.
	 */
	void releaseSiteWorkflowLock() throws AdminException;

	/**
	 * Each one is built by the platform service factory from its stored JSON.
	 */
	List<PlatformService> getAllPlatformServices() throws AdminException;

	/**
	 * @return the platform service, or null if there is none with that id
	 */
	PlatformService getPlatformService(String id) throws AdminException;

	/**
	 * Keeps the definition only; the service's state is kept apart through
	 * putPlatformServiceStatus.
	 */
	void putPlatformService(PlatformService service) throws AdminException;

	/**
	 * @return the state the site keeps for the platform service: STOPPED when none is recorded
	 */
	State getPlatformServiceStatus(String id) throws AdminException;

	void putPlatformServiceStatus(PlatformService service, State state) throws AdminException;

	Metric[] getAllMetrics() throws AdminException;

	/**
	 * @return the metric, or null if there is none of that name
	 */
	Metric getMetric(String metricName) throws AdminException;

	/**
	 * Answers from the store without parsing the metric.
	 */
	boolean existsMetric(String metricName) throws AdminException;

	void putMetric(Metric metric) throws AdminException;

	void removeMetric(String metricName) throws AdminException;

	/**
	 * Takes the lock of the metric, waiting up to the given time.
	 */
	void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException;

	/**
	 * Releases the lock of the metric; does nothing if it is not held.
	 */
	void releaseMetricLock(String metricName) throws AdminException;

	/**
	 * @return the site's logging settings (the default ones if the site has none stored)
	 */
	LogConfig getLogConfig() throws AdminException;

	/**
	 * Replaces all logging settings; FSConfigStore writes the statistics settings only when the
	 * config has a StatConfig, and on read the defaults stand in for them.
	 */
	void putLogConfig(LogConfig config) throws AdminException;

	RelationalDatastoreType getRelationalDatastoreType(String id) throws AdminException;

	RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException;

	/**
	 * Replaces any type with the same id.
	 */
	void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException;

	void removeRelationalDatastoreType(String id) throws AdminException;

	/**
	 * @return the file, or null if there is none
	 */
	InputStream getRelationalDatastoreTypeFile(String name) throws AdminException;

	/**
	 * Copies the stream into the store, replacing any file of that name; the caller still closes
	 * the stream.
	 */
	void putRelationalDatastoreTypeFile(String name, InputStream content) throws AdminException;

	void removeRelationalDatastoreTypeFile(String name) throws AdminException;

	/**
	 * @return the item information of the service, or null if it has none
	 */
	ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Keeps the item information of the service, with its thumbnail if the item information carries one.
	 */
	void putServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo info) throws AdminException;

	/**
	 * @return the paths (relative to the service's item information, with the platform's separator) of the
	 *         files uploaded with the service's item information, each under a folder
	 */
	String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * @return a file uploaded with the service's item information, or null if there is none at that path
	 */
	ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType,
			String relativePath) throws AdminException;

	/**
	 * The relative path may use the platform's separator, as the paths from
	 * getAllUploadedServiceItemInfoDataPaths do; the caller closes the stream.
	 */
	void putServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType, String relativePath,
			InputStream content) throws AdminException;

	/**
	 * Removes every permission given on the resource.
	 */
	void removePermissions(Resource resource) throws AdminException;

	/**
	 * @return the site's licence, or null if none is installed
	 */
	String getLicense() throws AdminException;

	/**
	 * Makes the record of a new asynchronous job. The other async job members fail on a job that has no record.
	 */
	void putAsyncJob(String jobId) throws AdminException;

	/**
	 * The IDs of every job that has a record.
	 */
	String[] getAllAsyncJobs() throws AdminException;

	void putAsyncJobName(String jobId, String name) throws AdminException;

	String getAsyncJobName(String jobId) throws AdminException;

	void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException;

	/**
	 * @return the job's status, or null if it has none yet
	 */
	AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException;

	/**
	 * Sets an attribute of the job; a date is kept as its milliseconds since 1970.
	 */
	void putAsyncJobAttr(String jobId, String key, Object value) throws AdminException;

	/**
	 * @return the attribute, or null if the job has none of that name
	 */
	Object getAsyncJobAttr(String jobId, String key) throws AdminException;

	Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException;

	/**
	 * FSConfigStore converts the result with JSONObject.wrap before storing it.
	 */
	void putAsyncJobResult(String jobId, Object result) throws AdminException;

	/**
	 * @return the job's result, or null if it has none
	 */
	Object getAsyncJobResult(String jobId) throws AdminException;

	/**
	 * Appends one line; earlier messages are kept in the order they were added.
	 */
	void putAsyncJobMessage(String jobId, String message) throws AdminException;

	/**
	 * Every message in the order added; empty when there are none.
	 */
	String[] getAsyncJobMessages(String jobId) throws AdminException;

	/**
	 * Appended like putAsyncJobMessage, but to a list of its own.
	 */
	void putAsyncJobError(String jobId, String error) throws AdminException;

	/**
	 * Empty when no error was added.
	 */
	String[] getAsyncJobErrors(String jobId) throws AdminException;
}
