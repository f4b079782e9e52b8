/*
 * Stores every item of the site as a JSON document or plain file under one root folder, reading
 * and writing through an FSConfigPersistence. createSite makes the site document and then
 * connects. validate and validateWithoutSiteStamp check a folder before any connection exists,
 * while every other member goes through persistence() and fails until connect has set it. Most
 * puts replace a whole document, but machines are merged key by key because a machine and its
 * configuration share one document. Locks are taken through the persistence with a timeout, and
 * job records are changed by read-modify-write under this object's monitor.
 */
package com.esri.arcgis.discovery.admin.store.file;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.CertificateManager;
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
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceFactory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * The config store on the local file system, under the folder that the connection names. Each item is one JSON
 * document:
 * <pre>
 * site.json                                    site stamp, key, password and mode
 * services/[folder/]name.type.json             services; services/folder/folder.json describes a folder
 * machines/name.json, clusters/name.json       machines and clusters
 * system/deployment.json, system/properties.json, system/directories/name.json, system/license
 * platformservices/id.json, platformservices/status/id.json   platform services and their states
 * system/logging.json                          logging and statistics settings
 * relationaltypes/id.json, relationaltypes/files/name  relational datastore types and their archives
 * iteminfo/[folder/]name.type/iteminfo.json       item information of services, with its thumbnail
 * metrics/name.json                             metrics
 * permissions/[folder/]name.type.json          permissions given on a service
 * asyncjobs/id.json                            asynchronous jobs: name, status, attributes, messages, errors, result
 * </pre>
 */
public class FSConfigStore implements ConfigStore {

	/**
	 * The paths below are relative to the store's root and use '/' whatever the platform; JSON is
	 * the suffix of every document.
	 */
	static final String SITE_DOC = "site.json";
	static final String SERVICES_DIR = "services";
	static final String FOLDER_DOC = "folder.json";
	static final String MACHINES_DIR = "machines";
	static final String CLUSTERS_DIR = "clusters";
	static final String DEPLOYMENT_DOC = "system/deployment.json";
	static final String PROPERTIES_DOC = "system/properties.json";
	static final String DIRECTORIES_DIR = "system/directories";
	static final String LICENSE_DOC = "system/license";
	static final String ASYNC_JOBS_DIR = "asyncjobs";
	static final String JSON = ".json";
	static final String SECURITY_DOC = "security/config.json";
	static final String SUPER_USER_DOC = "security/superuser.json";
	static final String CERTIFICATES_DIR = "certificates";
	static final String KEY_USERNAME = "username";
	static final String KEY_PASSWORD_DIGEST = "passwordDigest";
	/**
	 * A lock name handed to the persistence; a metric's lock is METRIC_LOCK_PREFIX plus the
	 * metric's name, so a metric named cpu uses "metric-cpu".
	 */
	static final String SITE_WORKFLOW_LOCK = "site-workflow";
	static final String PLATFORM_SERVICES_DIR = "platformservices";
	static final String PLATFORM_STATUS_DIR = "platformservices/status";
	static final String LOGGING_DOC = "system/logging.json";
	static final String PERMISSIONS_DIR = "permissions";
	static final String METRIC_LOCK_PREFIX = "metric-";
	static final String KEY_LOG_DIR = "logDir";
	static final String KEY_LOG_LEVEL = "logLevel";
	static final String KEY_STATISTICS_DIR = "statisticsDir";
	static final String KEY_SAMPLING_INTERVAL = "samplingInterval";
	static final String RELATIONAL_TYPES_DIR = "relationaltypes";
	static final String RELATIONAL_TYPE_FILES_DIR = "relationaltypes/files";
	static final String ITEM_INFO_DIR = "iteminfo";
	static final String ITEM_INFO_DOC = "iteminfo.json";
	static final String METRICS_DIR = "metrics";
	static final String KEY_THUMBNAIL = "thumbnail";

	static final String KEY_SITE_STAMP = "siteStamp";
	static final String KEY_SITE_KEY = "siteKey";
	static final String KEY_SITE_PASSWORD = "sitePassword";
	static final String KEY_SITE_MODE = "mode";
	static final String KEY_STATE = "state";
	static final String KEY_JOB_NAME = "name";
	static final String KEY_JOB_STATUS = "status";
	static final String KEY_JOB_ATTRS = "attributes";
	static final String KEY_JOB_RESULT = "result";
	static final String KEY_JOB_MESSAGES = "messages";
	static final String KEY_JOB_ERRORS = "errors";

	/**
	 * Null until connect succeeds; persistence() turns that into CONFIG_STORE_NOT_CONNECTED for
	 * every member that needs it.
	 */
	private FSConfigPersistence persistence;
	/**
	 * Decides whether read() may serve a document from the persistence's cache; each connect sets
	 * it, and connect(connection) sets it to true.
	 */
	private boolean cacheMode;

	/**
	 * Makes a new site in the folder the connection names, connects to it and records its site stamp in the
	 * connection.
	 */
	public void createSite(ConfigStoreConnection connection) throws Exception {
		// No primary administrator is stored, so getSuperUser returns null afterwards.
		createSite(connection, null);
	}

	/**
	 * Makes a new site as {@link #createSite(ConfigStoreConnection)} does, with its primary administrator. The
	 * store keeps a digest of the administrator's password, not the password.
	 */
	public void createSite(ConfigStoreConnection connection, User superUser) throws Exception {
		// The type check comes first, so a connection of another type fails before anything is
		// looked at or written.
		checkType(connection);
		File dir = new File(connection.getConnectionString());
		// An existing site document means a site is already here; refusing stops its stamp, key
		// and password from being overwritten.
		if (new File(dir, SITE_DOC).exists()) {
			throw new AdminException(AgsadminLogCode.SITE_ALREADY_EXISTS.params(dir.getPath()));
		}
		// This is not the store's own persistence field: it writes the new site before connect
		// sets that field.
		FSConfigPersistence created = FSConfigPersistence.forRoot(dir.getPath());
		JSONObject site = new JSONObject();
		// Stamp, key and password are separate random UUIDs, so each site gets values of its own.
		String stamp = UUID.randomUUID().toString();
		site.put(KEY_SITE_STAMP, stamp);
		site.put(KEY_SITE_KEY, UUID.randomUUID().toString());
		site.put(KEY_SITE_PASSWORD, UUID.randomUUID().toString());
		site.put(KEY_SITE_MODE, SiteMode.SITE_MODE.EDITABLE.name());
		// The services folder is the root folder: existsFolder("") checks for it, so putService
		// into the root would fail if it were not made here.
		created.mkdirs(SERVICES_DIR);
		created.write(SITE_DOC, site.toString());
		if (superUser != null) {
			JSONObject user = new JSONObject();
			user.put(KEY_USERNAME, superUser.getUsername());
			user.put(KEY_PASSWORD_DIGEST, digest(superUser.getPassword()));
			created.write(SUPER_USER_DOC, user.toString());
		}
		// The new stamp goes into the connection before connect, because connect validates the
		// stamp against the site document; an older stamp left in the connection would fail there.
		connection.setSiteStamp(stamp);
		connect(connection);
	}

	@Override
	public void validate(ConfigStoreConnection connection) throws Exception {
		// Reads the site document uncached, so the stamp check sees what is stored now.
		JSONObject site = readSite(connection);
		String stamp = connection.getSiteStamp();
		// A connection without a stamp passes, while a stamped connection fails against a site
		// document that has no stamp, since optString then gives null. A stamp "a1" against a
		// stored "b2" fails with SITE_STAMP_MISMATCH.
		if (stamp != null && !stamp.equals(site.optString(KEY_SITE_STAMP, null))) {
			throw new AdminException(AgsadminLogCode.SITE_STAMP_MISMATCH.params(connection.getConnectionString()));
		}
	}

	@Override
	public void validateWithoutSiteStamp(ConfigStoreConnection connection) throws Exception {
		// Runs the same checks as validate except the stamp comparison: type, folder, and a
		// readable site document.
		readSite(connection);
	}

	@Override
	public void connect(ConfigStoreConnection connection) throws Exception {
		connect(connection, true);
	}

	@Override
	public void connect(ConfigStoreConnection connection, boolean isCacheMode) throws Exception {
		// Validation comes first, so a failed check leaves any earlier connection's persistence
		// and cache flag in place.
		validate(connection);
		this.persistence = FSConfigPersistence.forRoot(connection.getConnectionString());
		this.cacheMode = isCacheMode;
	}

	/**
	 * Protected so that ServerConfigStore can add its own check; it fails on a null connection
	 * through Args.checkForNull and on any type other than FILESYSTEM.
	 */
	protected void checkType(ConfigStoreConnection connection) throws Exception {
		Args.checkForNull(connection);
		if (connection.getType() != ConfigStoreType.FILESYSTEM) {
			throw new AdminException(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(connection.getType(), ConfigStoreType.FILESYSTEM));
		}
	}

	private JSONObject readSite(ConfigStoreConnection connection) throws Exception {
		checkType(connection);
		String dir = connection.getConnectionString();
		// A null path, a missing folder or a plain file fails as CONFIG_STORE_NOT_ACCESSIBLE,
		// while a folder with no site document fails as NOT_A_SITE_CONFIG_STORE, so callers can
		// tell a bad path from an empty folder.
		if (dir == null || !new File(dir).isDirectory()) {
			throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_ACCESSIBLE.params(dir));
		}
		// Uses a separate persistence with caching off, because the store may not be connected
		// yet.
		String site = new FSConfigPersistence(dir).read(SITE_DOC, false);
		if (site == null) {
			throw new AdminException(AgsadminLogCode.NOT_A_SITE_CONFIG_STORE.params(dir));
		}
		return new JSONObject(site);
	}

	@Override
	public void clearCache() {
		persistence().clearCache();
	}

	private FSConfigPersistence persistence() {
		if (persistence == null) {
			// AdminException is thrown here without a throws clause, so it is an unchecked
			// exception.
			throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_CONNECTED);
		}
		return persistence;
	}

	/**
	 * @return the document, or null if there is none
	 */
	private String read(String path) throws AdminException {
		try {
			// IOExceptions are wrapped, so callers see only AdminException.
			return persistence().read(path, cacheMode);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	private void write(String path, JSONObject json) throws AdminException {
		try {
			persistence().write(path, json.toString());
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Writes the values of the JSON object over those of the document.
	 */
	private void merge(String path, JSONObject json) throws AdminException {
		// The keys of json overwrite and all other keys stay: {a:1,b:2} merged with {b:3,c:4}
		// gives {a:1,b:3,c:4}. A missing document starts as {}.
		String current = read(path);
		JSONObject merged = current == null ? new JSONObject() : new JSONObject(current);
		for (String key : json.keySet()) {
			merged.put(key, json.get(key));
		}
		write(path, merged);
	}

	/**
	 * @return each JSON document of the folder, parsed, in the order of their names
	 */
	private <T> List<T> readAll(String dir, Function<String, T> parse) throws AdminException {
		List<T> items = new ArrayList<T>();
		// A listed name whose document reads back as null is skipped rather than failing the whole
		// list.
		for (String name : persistence().listDocuments(dir, JSON)) {
			String doc = read(dir + "/" + name);
			if (doc != null) {
				items.add(parse.apply(doc));
			}
		}
		return items;
	}

	private void lock(String name, long timeoutMillis) throws AdminException {
		boolean locked;
		try {
			locked = persistence().lock(name, timeoutMillis);
		} catch (IOException e) {
			throw new AdminException(e);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, since catching InterruptedException clears it, so
			// code further up the stack can still see the interruption.
			Thread.currentThread().interrupt();
			throw new AdminException(e);
		}
		// A lock not obtained within the timeout fails as LOCK_TIMED_OUT, so a normal return means
		// the caller holds the lock.
		if (!locked) {
			throw new AdminException(AgsadminLogCode.LOCK_TIMED_OUT.params(name));
		}
	}

	private JSONObject site() throws AdminException {
		// Goes through read(), so in cache mode the site document may come from memory, unlike in
		// readSite.
		String site = read(SITE_DOC);
		if (site == null) {
			throw new AdminException(AgsadminLogCode.NOT_A_SITE_CONFIG_STORE.params(persistence().getRootDir()));
		}
		return new JSONObject(site);
	}

	@Override
	public String getSiteKey() throws AdminException {
		return site().getString(KEY_SITE_KEY);
	}

	@Override
	public String getSitePassword() throws AdminException {
		return site().getString(KEY_SITE_PASSWORD);
	}

	@Override
	public SecurityConfig getSecurityConfig() throws AdminException {
		String config = read(SECURITY_DOC);
		// No stored document gives a default SecurityConfig, never null.
		return (config == null) ? new SecurityConfig() : SecurityConfig.fromJSONString(config);
	}

	/**
	 * Digests the UTF-8 bytes with SHA-256 and writes each of the 32 bytes as two lowercase hex
	 * digits, so the result has 64 characters; %02x formats a negative byte as unsigned, so -1
	 * gives "ff".
	 */
	private static String digest(String password) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * @return the primary administrator; its password is the digest the store keeps. Null if the site has none.
	 */
	@Override
	public User getSuperUser() throws AdminException {
		String doc = read(SUPER_USER_DOC);
		if (doc == null) {
			return null;
		}
		JSONObject user = new JSONObject(doc);
		// The user built here carries the digest where its password goes, so comparing it with a
		// typed password needs that password's SHA-256 hex digest first.
		return new User(user.getString(KEY_USERNAME), user.getString(KEY_PASSWORD_DIGEST));
	}

	private static String certificatesDir(String machineName) {
		// Machine "m1" gives "machines/m1/certificates", a folder beside the machine's document
		// machines/m1.json.
		return MACHINES_DIR + "/" + machineName + "/" + CERTIFICATES_DIR;
	}

	/**
	 * @return true if the store holds a copy of the machine's keystore and certificates
	 */
	@Override
	public boolean checkIfKeystoreBackupExists(ServerMachine machine) throws AdminException {
		String[] files = persistence().toFile(certificatesDir(machine.getMachineName())).list();
		// File.list returns null for a missing folder, so no backup and an empty backup both give
		// false.
		return files != null && files.length > 0;
	}

	/**
	 * Copies the machine's keystore and certificates between the store and the machine's certificate folder.
	 * @param toLocal true to copy the store's copy onto the machine, false to back the machine's files up in the store
	 */
	@Override
	public void syncKeyStoreAndCertsWithConfigStore(String machineName, boolean toLocal) throws AdminException {
		File stored = persistence().toFile(certificatesDir(machineName));
		// The local side is always CertificateManager.LOCAL_CERT_DIR_PATH on the machine running
		// this, whatever machine name is given.
		File local = new File(CertificateManager.LOCAL_CERT_DIR_PATH);
		File from = toLocal ? stored : local;
		File to = toLocal ? local : stored;
		File[] files = from.listFiles();
		// A missing source folder (listFiles returns null) is no error: nothing is copied and the
		// target folder is not made.
		if (files == null) {
			return;
		}
		try {
			// The target folder is made before copying. Only regular files are copied, replacing
			// files of the same name, and subfolders are skipped.
			Files.createDirectories(to.toPath());
			for (File file : files) {
				if (file.isFile()) {
					Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	@Override
	public SiteMode.SITE_MODE getSiteMode() throws AdminException {
		// A document without a mode reads as EDITABLE; an unknown name makes valueOf throw
		// IllegalArgumentException.
		return SiteMode.SITE_MODE.valueOf(site().optString(KEY_SITE_MODE, SiteMode.SITE_MODE.EDITABLE.name()));
	}

	@Override
	public void putSiteMode(SiteMode.SITE_MODE mode) throws AdminException {
		JSONObject site = site();
		site.put(KEY_SITE_MODE, mode.name());
		write(SITE_DOC, site);
	}

	private static String folderDir(String folderName) {
		// Null or "" is the root, which is the services folder itself; "maps" gives
		// "services/maps".
		return folderName == null || folderName.isEmpty() ? SERVICES_DIR : SERVICES_DIR + "/" + folderName;
	}

	private static String serviceDoc(String folderName, String serviceName, String serviceType) {
		// ("maps", "roads", "MapServer") gives "services/maps/roads.MapServer.json", and the root
		// folder gives "services/roads.MapServer.json".
		return folderDir(folderName) + "/" + serviceName + "." + serviceType + JSON;
	}

	@Override
	public Folder[] getAllFolders() throws AdminException {
		List<Folder> folders = new ArrayList<Folder>();
		// The root folder is added by hand because it is the services folder itself, not a
		// subfolder that listFolders would return.
		folders.add(new Folder(""));
		for (String name : persistence().listFolders(SERVICES_DIR)) {
			// Each subfolder goes through getFolder, which reads its folder.json when there is
			// one.
			folders.add(getFolder(name));
		}
		return folders.toArray(new Folder[0]);
	}

	@Override
	public Folder getFolder(String folderName) throws AdminException {
		if (folderName == null || folderName.isEmpty()) {
			// The root folder is never looked up, because it has no stored description.
			return new Folder("");
		}
		if (!existsFolder(folderName)) {
			return null;
		}
		String doc = read(folderDir(folderName) + "/" + FOLDER_DOC);
		// A folder directory without a folder.json still counts as a folder and gives a bare
		// Folder of its name.
		return doc == null ? new Folder(folderName) : Folder.fromJSONString(doc);
	}

	@Override
	public boolean existsFolder(String folderName) throws AdminException {
		return persistence().toFile(folderDir(folderName)).isDirectory();
	}

	@Override
	public void putFolder(Folder folder) throws AdminException {
		// Nothing is stored for the root folder, so getFolder("") always builds a new one.
		if (folder.getName().isEmpty()) {
			return;
		}
		write(folderDir(folder.getName()) + "/" + FOLDER_DOC, Folder.toJSON(folder));
	}

	@Override
	public Service[] getAllServices(String folderName) throws AdminException {
		List<Service> services = new ArrayList<Service>();
		String dir = folderDir(folderName);
		for (String name : persistence().listDocuments(dir, JSON)) {
			// folder.json sits beside the services of its folder, so it is skipped here.
			if (!name.equals(FOLDER_DOC)) {
				String doc = read(dir + "/" + name);
				if (doc != null) {
					services.add(Service.fromJSONString(doc));
				}
			}
		}
		return services.toArray(new Service[0]);
	}

	@Override
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
		String doc = read(serviceDoc(folderName, serviceName, serviceType));
		return doc == null ? null : Service.fromJSONString(doc);
	}

	@Override
	public void putService(String folderName, Service service) throws AdminException {
		// This check runs first, so a service is never written into a folder that was not made;
		// for the root folder it relies on the services folder made by createSite.
		if (!existsFolder(folderName)) {
			throw new AdminException(AgsadminLogCode.FOLDER_DOES_NOT_EXIST.params(folderName));
		}
		write(serviceDoc(folderName, service.getName(), service.getType()), Service.toJSON(service));
	}

	@Override
	public void removeService(String folderName, String serviceName, String serviceType) throws AdminException {
		persistence().delete(serviceDoc(folderName, serviceName, serviceType));
	}

	private static String machineDoc(String machineName) {
		return MACHINES_DIR + "/" + machineName + JSON;
	}

	@Override
	public ServerMachine[] getAllServerMachines() throws AdminException {
		// ServerMachine.fromJSONString parses each machine document; the same documents also hold
		// the machine configuration.
		return readAll(MACHINES_DIR, ServerMachine::fromJSONString).toArray(new ServerMachine[0]);
	}

	@Override
	public ServerMachine getServerMachine(String machineName) throws AdminException {
		String doc = read(machineDoc(machineName));
		return doc == null ? null : ServerMachine.fromJSONString(doc);
	}

	@Override
	public void putServerMachine(ServerMachine machine) throws AdminException {
		// Merged rather than written over: the machine's document also holds what
		// putServerMachineConfig stores, and a plain write would drop those keys.
		merge(machineDoc(machine.getMachineName()), ServerMachine.toJSON(machine));
	}

	@Override
	public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException {
		String doc = read(machineDoc(machineName));
		// Parses the same document as getServerMachine, read as the machine's configuration.
		return doc == null ? null : ServerMachineConfig.fromJSONString(doc);
	}

	@Override
	public void putServerMachineConfig(ServerMachineConfig config) throws AdminException {
		merge(machineDoc(config.getMachineName()), ServerMachineConfig.toJSON(config));
	}

	@Override
	public void removeServerMachine(String machineName) throws AdminException {
		// Deletes only the machine's .json document; the certificates backup folder beside it
		// stays.
		persistence().delete(machineDoc(machineName));
	}

	@Override
	public Cluster getCluster(String clusterName) throws AdminException {
		String doc = read(CLUSTERS_DIR + "/" + clusterName + JSON);
		return doc == null ? null : Cluster.fromJSONString(doc);
	}

	@Override
	public Cluster[] getAllClusters() throws AdminException {
		return readAll(CLUSTERS_DIR, Cluster::fromJSONString).toArray(new Cluster[0]);
	}

	@Override
	public DeploymentConfig getDeploymentConfig() throws AdminException {
		String doc = read(DEPLOYMENT_DOC);
		return doc == null ? null : DeploymentConfig.fromJSONString(doc);
	}

	@Override
	public void putDeploymentConfig(DeploymentConfig config) throws AdminException {
		write(DEPLOYMENT_DOC, DeploymentConfig.toJSON(config));
	}

	@Override
	public SystemProperties getSystemProperties() throws AdminException {
		String doc = read(PROPERTIES_DOC);
		return doc == null ? new SystemProperties() : new SystemProperties(doc);
	}

	@Override
	public ServerDirectory[] getAllServerDirectories() throws AdminException {
		return readAll(DIRECTORIES_DIR, ServerDirectory::fromJSONString).toArray(new ServerDirectory[0]);
	}

	@Override
	public void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException {
		lock(SITE_WORKFLOW_LOCK, timeoutMillis);
	}

	@Override
	public void releaseSiteWorkflowLock() throws AdminException {
		// Releases the lock through the persistence under the same name that
		// acquireSiteWorkflowLock used.
		persistence().unlock(SITE_WORKFLOW_LOCK);
	}

	@Override
	public List<PlatformService> getAllPlatformServices() throws AdminException {
		// Each stored JSON goes to the platform service factory, which builds the PlatformService
		// from it.
		return readAll(PLATFORM_SERVICES_DIR, doc -> PlatformServiceFactory.getInstance().create(new JSONObject(doc)));
	}

	@Override
	public PlatformService getPlatformService(String id) throws AdminException {
		String doc = read(PLATFORM_SERVICES_DIR + "/" + id + JSON);
		return doc == null ? null : PlatformServiceFactory.getInstance().create(new JSONObject(doc));
	}

	@Override
	public void putPlatformService(PlatformService service) throws AdminException {
		write(PLATFORM_SERVICES_DIR + "/" + service.getId() + JSON, service.toJSON());
	}

	@Override
	public State getPlatformServiceStatus(String id) throws AdminException {
		String doc = read(PLATFORM_STATUS_DIR + "/" + id + JSON);
		// A status document {"state":"STARTED"} gives State.STARTED.
		return doc == null ? State.STOPPED : State.valueOf(new JSONObject(doc).getString(KEY_STATE));
	}

	@Override
	public void putPlatformServiceStatus(PlatformService service, State state) throws AdminException {
		JSONObject status = new JSONObject();
		// Only the state's name is written, keyed by the service's id; the definition under
		// platformservices/ is left untouched.
		status.put(KEY_STATE, state.name());
		write(PLATFORM_STATUS_DIR + "/" + service.getId() + JSON, status);
	}

	private static String relationalTypeDoc(String id) {
		return RELATIONAL_TYPES_DIR + "/" + id + JSON;
	}

	@Override
	public RelationalDatastoreType getRelationalDatastoreType(String id) throws AdminException {
		String doc = read(relationalTypeDoc(id));
		// The RelationalDatastoreType is built straight from the document text.
		return doc == null ? null : new RelationalDatastoreType(doc);
	}

	@Override
	public RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException {
		return readAll(RELATIONAL_TYPES_DIR, RelationalDatastoreType::new).toArray(new RelationalDatastoreType[0]);
	}

	@Override
	public void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException {
		// The type itself is passed where a JSONObject is needed, so it is written as its own
		// JSON.
		write(relationalTypeDoc(type.getId()), type);
	}

	@Override
	public void removeRelationalDatastoreType(String id) throws AdminException {
		persistence().delete(relationalTypeDoc(id));
	}

	@Override
	public InputStream getRelationalDatastoreTypeFile(String name) throws AdminException {
		// Null when there is no such file; the caller closes the stream returned.
		return openFile(RELATIONAL_TYPE_FILES_DIR + "/" + name);
	}

	@Override
	public void putRelationalDatastoreTypeFile(String name, InputStream content) throws AdminException {
		writeFile(RELATIONAL_TYPE_FILES_DIR + "/" + name, content);
	}

	@Override
	public void removeRelationalDatastoreTypeFile(String name) throws AdminException {
		persistence().delete(RELATIONAL_TYPE_FILES_DIR + "/" + name);
	}

	private static String itemInfoDir(String folderName, String serviceName, String serviceType) {
		// ("maps", "roads", "MapServer") gives "iteminfo/maps/roads.MapServer", and the root
		// folder gives "iteminfo/roads.MapServer"; the item information document and the uploads
		// live inside this folder.
		String folder = folderName == null || folderName.isEmpty() ? "" : folderName + "/";
		return ITEM_INFO_DIR + "/" + folder + serviceName + "." + serviceType;
	}

	@Override
	public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
		String dir = itemInfoDir(folderName, serviceName, serviceType);
		String doc = read(dir + "/" + ITEM_INFO_DOC);
		if (doc == null) {
			return null;
		}
		ServiceItemInfo info = new ServiceItemInfo(doc);
		String thumbnail = info.toJSON().optString(KEY_THUMBNAIL, null);
		// When the JSON names a thumbnail whose file is missing, no file name is set.
		if (thumbnail != null && persistence().toFile(dir + "/" + thumbnail).isFile()) {
			info.setThumbnailFilename(thumbnail);
		}
		// No thumbnail stream is opened here; only the name is set.
		return info;
	}

	@Override
	public void putServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo info) throws AdminException {
		String dir = itemInfoDir(folderName, serviceName, serviceType);
		// Works on a copy made through the JSON text, so adding the thumbnail key leaves the
		// caller's object unchanged.
		JSONObject json = new JSONObject(info.toJSON().toString());
		// Only the last part of the given name is kept: "images/thumb.png" becomes "thumb.png", so
		// the file lands directly in the item information folder.
		String thumbnail = info.getThumbnailFilename() == null ? null : new File(info.getThumbnailFilename()).getName();
		// A name without data, or data without a name, writes no file and leaves the JSON's own
		// thumbnail key as it was. The stream is read to its end but not closed here.
		if (thumbnail != null && info.getThumbnailData() != null) {
			writeFile(dir + "/" + thumbnail, info.getThumbnailData());
			json.put(KEY_THUMBNAIL, thumbnail);
		}
		// The document is written after the thumbnail, so if copying the thumbnail fails the
		// document is not written to name it.
		write(dir + "/" + ITEM_INFO_DOC, json);
	}

	private static String metricDoc(String metricName) {
		return METRICS_DIR + "/" + metricName + JSON;
	}

	@Override
	public Metric[] getAllMetrics() throws AdminException {
		return readAll(METRICS_DIR, Metric::fromJSONString).toArray(new Metric[0]);
	}

	@Override
	public Metric getMetric(String metricName) throws AdminException {
		String doc = read(metricDoc(metricName));
		return doc == null ? null : Metric.fromJSONString(doc);
	}

	@Override
	public boolean existsMetric(String metricName) throws AdminException {
		// Checks only that the document exists, without reading or parsing it.
		return persistence().exists(metricDoc(metricName));
	}

	@Override
	public void putMetric(Metric metric) throws AdminException {
		write(metricDoc(metric.getMetricName()), Metric.toJSON(metric));
	}

	@Override
	public void removeMetric(String metricName) throws AdminException {
		persistence().delete(metricDoc(metricName));
	}

	@Override
	public void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException {
		// Each metric has its own lock, separate from the site workflow lock, so changes to
		// different metrics do not wait on each other.
		lock(METRIC_LOCK_PREFIX + metricName, timeoutMillis);
	}

	@Override
	public void releaseMetricLock(String metricName) throws AdminException {
		persistence().unlock(METRIC_LOCK_PREFIX + metricName);
	}

	@Override
	public LogConfig getLogConfig() throws AdminException {
		// The defaults come from PathFinder first, so each key that the document lacks keeps its
		// default.
		LogConfig config = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());
		String doc = read(LOGGING_DOC);
		if (doc == null) {
			return config;
		}
		JSONObject json = new JSONObject(doc);
		StatConfig stat = config.getStatConfig();
		// {"logLevel":"FINE"} keeps the default folders and sampling interval and sets the level
		// to FINE; an unknown level name makes Level.valueOf throw.
		return new LogConfig(json.optString(KEY_LOG_DIR, config.getLogDir()),
				Level.valueOf(json.optString(KEY_LOG_LEVEL, config.getLogLevel().name())),
				new StatConfig(json.optString(KEY_STATISTICS_DIR, stat.getStatisticsDir()),
						json.optInt(KEY_SAMPLING_INTERVAL, stat.getSamplingInterval())));
	}

	@Override
	public void putLogConfig(LogConfig config) throws AdminException {
		JSONObject json = new JSONObject();
		json.put(KEY_LOG_DIR, config.getLogDir());
		json.put(KEY_LOG_LEVEL, config.getLogLevel().name());
		// Without a StatConfig nothing is written for statistics, and getLogConfig then fills
		// those settings from the defaults.
		if (config.getStatConfig() != null) {
			json.put(KEY_STATISTICS_DIR, config.getStatConfig().getStatisticsDir());
			json.put(KEY_SAMPLING_INTERVAL, config.getStatConfig().getSamplingInterval());
		}
		write(LOGGING_DOC, json);
	}

	private InputStream openFile(String path) throws AdminException {
		File file = persistence().toFile(path);
		// Directories and missing paths both give null.
		if (!file.isFile()) {
			return null;
		}
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	private void writeFile(String path, InputStream content) throws AdminException {
		File file = persistence().toFile(path);
		try {
			// Parent folders are made first, and an existing file is replaced. Files.copy does not
			// close content, so the caller still owns that stream.
			Files.createDirectories(file.getParentFile().toPath());
			Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	@Override
	public String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String serviceType) throws AdminException {
		List<String> paths = new ArrayList<String>();
		// Only subfolders of the service's item information folder are walked, so iteminfo.json
		// and the thumbnail, which sit directly in that folder, are never listed.
		File[] dirs = persistence().toFile(itemInfoDir(folderName, serviceName, serviceType)).listFiles(File::isDirectory);
		if (dirs != null) {
			for (File dir : dirs) {
				collectFiles(dir, dir.getName(), paths);
			}
		}
		// Sorted as strings, so the order does not depend on how the file system lists its
		// entries.
		Collections.sort(paths);
		return paths.toArray(new String[0]);
	}

	private static void collectFiles(File dir, String relativePath, List<String> paths) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Paths use the platform separator: a file b.png in images/sub gives
				// "images/sub/b.png" on Linux and "images\sub\b.png" on Windows.
				String path = relativePath + File.separator + file.getName();
				if (file.isDirectory()) {
					collectFiles(file, path, paths);
				} else {
					paths.add(path);
				}
			}
		}
	}

	@Override
	public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType,
			String relativePath) throws AdminException {
		// Platform separators are turned into '/', so a path from
		// getAllUploadedServiceItemInfoDataPaths finds its file on any system.
		InputStream content = openFile(itemInfoDir(folderName, serviceName, serviceType) + "/" + relativePath.replace(File.separatorChar, '/'));
		return content == null ? null : new ServiceItemInfo.UploadContent(content);
	}

	@Override
	public void putServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType, String relativePath,
			InputStream content) throws AdminException {
		// Uses the same path rule as reading, and writeFile makes any missing folders on the way.
		writeFile(itemInfoDir(folderName, serviceName, serviceType) + "/" + relativePath.replace(File.separatorChar, '/'), content);
	}

	@Override
	public void removePermissions(Resource resource) throws AdminException {
		// Reuses the service path without its "services/" prefix (SERVICES_DIR plus '/', 9
		// characters): ("maps", "roads", "MapServer") gives
		// "permissions/maps/roads.MapServer.json".
		persistence().delete(PERMISSIONS_DIR + "/" + serviceDoc(resource.getFolderName(), resource.getServiceName(),
				resource.getServiceType()).substring(SERVICES_DIR.length() + 1));
	}

	@Override
	public String getLicense() throws AdminException {
		// The licence text is returned as stored, unparsed.
		return read(LICENSE_DOC);
	}

	private static String asyncJobDoc(String jobId) {
		return ASYNC_JOBS_DIR + "/" + jobId + JSON;
	}

	private JSONObject asyncJob(String jobId) throws AdminException {
		String doc = read(asyncJobDoc(jobId));
		// Every job member except putAsyncJob and getAllAsyncJobs comes here first, so a job
		// without a record fails with ASYNC_JOB_NOT_FOUND.
		if (doc == null) {
			throw new AdminException(AgsadminLogCode.ASYNC_JOB_NOT_FOUND.params(jobId));
		}
		return new JSONObject(doc);
	}

	/**
	 * Synchronized so that two updates made through this object cannot interleave their read and
	 * write of the same job document and drop one change; it shares this object's monitor with the
	 * other synchronized job members.
	 */
	private synchronized void putAsyncJobValue(String jobId, String key, Object value) throws AdminException {
		JSONObject job = asyncJob(jobId);
		job.put(key, value);
		write(asyncJobDoc(jobId), job);
	}

	private synchronized void addAsyncJobLine(String jobId, String key, String line) throws AdminException {
		JSONObject job = asyncJob(jobId);
		JSONArray lines = job.optJSONArray(key);
		// The first line starts the list: {"messages":["a"]} plus "b" gives ["a","b"].
		job.put(key, (lines == null ? new JSONArray() : lines).put(line));
		write(asyncJobDoc(jobId), job);
	}

	private String[] getAsyncJobLines(String jobId, String key) throws AdminException {
		JSONArray lines = asyncJob(jobId).optJSONArray(key);
		// A job without such a list gives an empty array, not null.
		String[] result = new String[lines == null ? 0 : lines.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = lines.getString(i);
		}
		return result;
	}

	@Override
	public synchronized void putAsyncJob(String jobId) throws AdminException {
		JSONObject job = new JSONObject();
		// The empty attributes object is made here because the attribute members call
		// getJSONObject on it; any earlier record with this id is replaced.
		job.put(KEY_JOB_ATTRS, new JSONObject());
		write(asyncJobDoc(jobId), job);
	}

	@Override
	public String[] getAllAsyncJobs() throws AdminException {
		String[] docs = persistence().listDocuments(ASYNC_JOBS_DIR, JSON);
		String[] ids = new String[docs.length];
		for (int i = 0; i < docs.length; i++) {
			// Strips the ".json" suffix, so "job42.json" gives "job42".
			ids[i] = docs[i].substring(0, docs[i].length() - JSON.length());
		}
		return ids;
	}

	@Override
	public void putAsyncJobName(String jobId, String name) throws AdminException {
		putAsyncJobValue(jobId, KEY_JOB_NAME, name);
	}

	@Override
	public String getAsyncJobName(String jobId) throws AdminException {
		// Null when no name was set.
		return asyncJob(jobId).optString(KEY_JOB_NAME, null);
	}

	@Override
	public void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException {
		putAsyncJobValue(jobId, KEY_JOB_STATUS, status.name());
	}

	@Override
	public AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException {
		String status = asyncJob(jobId).optString(KEY_JOB_STATUS, null);
		// The status is stored by its constant's name; an unknown name makes valueOf throw.
		return status == null ? null : AsyncJobStatus.valueOf(status);
	}

	@Override
	public synchronized void putAsyncJobAttr(String jobId, String key, Object value) throws AdminException {
		JSONObject job = asyncJob(jobId);
		// A Date is stored as its milliseconds and comes back from getAsyncJobAttr and
		// getAsyncJobAttrs as a number, not a Date: a Date one second after 1970 reads back as
		// 1000.
		job.getJSONObject(KEY_JOB_ATTRS).put(key, value instanceof Date ? ((Date) value).getTime() : value);
		write(asyncJobDoc(jobId), job);
	}

	@Override
	public Object getAsyncJobAttr(String jobId, String key) throws AdminException {
		return asyncJob(jobId).getJSONObject(KEY_JOB_ATTRS).opt(key);
	}

	@Override
	public Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException {
		// Copies the attributes into a new map, so changing that map does not change the store.
		JSONObject attrs = asyncJob(jobId).getJSONObject(KEY_JOB_ATTRS);
		Map<String, Object> result = new HashMap<String, Object>();
		for (String key : attrs.keySet()) {
			result.put(key, attrs.opt(key));
		}
		return result;
	}

	@Override
	public void putAsyncJobResult(String jobId, Object result) throws AdminException {
		// JSONObject.wrap turns the result into a form the JSON document can hold before it is
		// stored.
		putAsyncJobValue(jobId, KEY_JOB_RESULT, JSONObject.wrap(result));
	}

	@Override
	public Object getAsyncJobResult(String jobId) throws AdminException {
		return asyncJob(jobId).opt(KEY_JOB_RESULT);
	}

	@Override
	public void putAsyncJobMessage(String jobId, String message) throws AdminException {
		addAsyncJobLine(jobId, KEY_JOB_MESSAGES, message);
	}

	@Override
	public String[] getAsyncJobMessages(String jobId) throws AdminException {
		return getAsyncJobLines(jobId, KEY_JOB_MESSAGES);
	}

	@Override
	public void putAsyncJobError(String jobId, String error) throws AdminException {
		addAsyncJobLine(jobId, KEY_JOB_ERRORS, error);
	}

	@Override
	public String[] getAsyncJobErrors(String jobId) throws AdminException {
		return getAsyncJobLines(jobId, KEY_JOB_ERRORS);
	}
}
