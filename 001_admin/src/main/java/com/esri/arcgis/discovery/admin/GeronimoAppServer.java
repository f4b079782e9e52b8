/*
 * Implements AppServer with local files only. configure and setupSecurity do a read-modify-write
 * of a properties file in the etc folder. getEJBLookupProperties builds a provider URL from
 * machine names and the stored admin port. The deploy methods write, replace or delete service
 * archives in the runtime folder's deploy folder. The port methods return empty results, isStarted
 * reports false, and every method that would act on a running server throws
 * UnsupportedOperationException.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;

/**
 * The app server that runs the services as beans in an external Java EE server. That server is not part of this
 * build. The members the actor app server hands on work on this server's own files: the app server settings
 * (etc folder) and the deployed service archives (runtime folder). The members that would drive the external
 * server refuse.
 */
public class GeronimoAppServer extends AppServer {

	/**
	 * Name of the settings file inside the etc folder; it holds the four keys below.
	 */
	static final String SETTINGS_FILE = "appserver.properties";
	/**
	 * Folder under the runtime folder that holds one archive per service.
	 */
	static final String DEPLOY_DIR = "deploy";
	static final String KEY_MACHINE = "machineName";
	static final String KEY_HOST = "hostName";
	static final String KEY_ADMIN_PORT = "adminPort";
	static final String KEY_ADMIN_USER = "adminUser";
	private static final String NOT_HERE = "the Java EE server is not part of this build";

	/**
	 * Records this machine's name, host name and admin port in the app server settings.
	 */
	@Override
	public void configure(ServerMachineConfig machine, String hostName, String adminPort) throws Exception {
		// Reads the whole file first, so keys written by the other setter, such as adminUser,
		// survive the rewrite.
		Properties settings = readSettings();
		settings.setProperty(KEY_MACHINE, machine.getMachineName());
		settings.setProperty(KEY_HOST, hostName);
		settings.setProperty(KEY_ADMIN_PORT, adminPort);
		writeSettings(settings);
	}

	/**
	 * Records the administrator of the app server in its settings; the password is not kept.
	 */
	@Override
	public void setupSecurity(String adminUserName, String adminPassword) throws Exception {
		// The password argument is never used; only the user name is written.
		Properties settings = readSettings();
		settings.setProperty(KEY_ADMIN_USER, adminUserName);
		writeSettings(settings);
	}

	/**
	 * The naming properties that find the service beans: the provider URL lists the cluster's machines and the
	 * given machines, each at the configured admin port.
	 */
	@Override
	public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machines) throws Exception {
		// An ordered set, so machine names keep their first-seen order and duplicates drop out:
		// cluster machines a, b plus given machines b, c give a, b, c.
		Set<String> names = new LinkedHashSet<String>();
		if (cluster != null) {
			names.addAll(Arrays.asList(cluster.getMachines()));
		}
		if (machines != null) {
			for (ServerMachineConfig machine : machines) {
				names.add(machine.getMachineName());
			}
		}
		// Null when configure has never run, and the names are then listed without a port; with
		// port 1099 the example above becomes "a:1099,b:1099,c:1099".
		String port = readSettings().getProperty(KEY_ADMIN_PORT);
		List<String> urls = new ArrayList<String>();
		for (String name : names) {
			urls.add(port == null ? name : name + ":" + port);
		}
		Properties properties = new Properties();
		properties.setProperty(Context.PROVIDER_URL, String.join(",", urls));
		return properties;
	}

	/**
	 * Packs the files of the service's folder into an archive.
	 */
	@Override
	public byte[] createServiceArchive(String serviceDirName, Service service) throws Exception {
		Path dir = new File(serviceDirName).toPath();
		// The folder must exist; a missing or non-folder path fails before any archive bytes are
		// made.
		if (!Files.isDirectory(dir)) {
			throw new FileNotFoundException(serviceDirName);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
			// Only regular files become entries, so empty folders are not kept; sorting the paths
			// gives the same entry order on every run.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				// Entry names are relative to the service folder and use forward slashes whatever
				// the platform separator, so "sub\a.json" on Windows becomes "sub/a.json".
				zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		// Read after the try block has closed the zip stream, which writes the archive's central
		// directory; reading earlier would give an incomplete archive.
		return bytes.toByteArray();
	}

	/**
	 * Writes the service's archive into the runtime folder's deploy folder; an existing one is replaced only when
	 * overwrite is set.
	 */
	@Override
	public void deployService(String folderName, String serviceName, String serviceType, InputStream in, boolean overwrite) throws Exception {
		Path archive = archiveFile(folderName, serviceName, serviceType).toPath();
		// Creates the deploy folder on the first deploy.
		Files.createDirectories(archive.getParent());
		// Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException when the archive
		// is already there, so a second deploy without overwrite fails.
		Files.copy(in, archive, overwrite ? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING } : new CopyOption[0]);
	}

	/**
	 * Removes the service's archive from the runtime folder's deploy folder.
	 */
	@Override
	public void undeployService(String folderName, String serviceName, String serviceType) throws Exception {
		// A missing archive is not an error, so undeploying twice succeeds.
		Files.deleteIfExists(archiveFile(folderName, serviceName, serviceType).toPath());
	}

	@Override
	public Set<String> getAllPortNames() {
		// No ports are named, so callers get an empty set.
		return new HashSet<String>();
	}

	@Override
	public Map<String, Integer> assignPorts(Map<String, Integer> preDefinedPorts, int lowerPort, int upperPort) throws Exception {
		// Returns an empty map whatever ports are predefined or whatever range is given.
		return new HashMap<String, Integer>();
	}

	@Override
	public boolean isStarted(String adminUserName, String adminPassword) throws Exception {
		return false;
	}

	@Override
	public void joinCluster(Cluster cluster, ServerMachineConfig[] machines, String adminUserName, String adminPassword) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public void delete(String adminUserName, String adminPassword) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public void start(String adminUserName, String adminPassword, long waitTimeInMins) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public void stop(String adminUserName, String adminPassword, long waitTimeInMins) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public boolean isStartedOnMachine(String adminUserName, String adminPassword, ServerMachineConfig machine) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public int isServiceStarted(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword,
			ServerMachineConfig machine) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public ServiceStatInfo getServiceStatsOnMachine(String folderName, String serviceName, String serviceType, String adminUserName,
			String adminPassword, ServerMachineConfig machine) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public void cleanAllServices(String adminUserName, String adminPassword) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public Response handleRequest(String folderName, String serviceName, String serviceType, Request request) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public Response handleRequestNoWait(String folderName, String serviceName, String serviceType, Request request) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public Response handleCatalogRequest(Request request) throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	@Override
	public void initializeAllServices() throws Exception {
		throw new UnsupportedOperationException(NOT_HERE);
	}

	/**
	 * The archive path is the deploy folder plus the fully qualified service name from
	 * ServiceNameBuilder plus ".jar"; deploy and undeploy both go through it, so they name the
	 * same file.
	 */
	private static File archiveFile(String folderName, String serviceName, String serviceType) {
		return new File(new File(PathFinder.getRuntimeDir(false), DEPLOY_DIR),
				ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType) + ".jar");
	}

	private static File settingsFile() {
		return new File(PathFinder.getEtcDir(false), SETTINGS_FILE);
	}

	private static Properties readSettings() throws IOException {
		Properties settings = new Properties();
		File file = settingsFile();
		// A missing settings file gives empty properties rather than an error.
		if (file.isFile()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				settings.load(in);
			}
		}
		return settings;
	}

	private static void writeSettings(Properties settings) throws IOException {
		File file = settingsFile();
		// Creates the etc folder when it is absent, before writing.
		Files.createDirectories(file.getParentFile().toPath());
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			// Rewrites the whole file with the given properties; no header comment is written.
			settings.store(out, null);
		}
	}
}
