/*
 * Manages the relational datastore types of a site. It keeps a map of supported type descriptions,
 * read once from a JSON file under the server home directory, and it reads and writes registered
 * types and their archives through a static ConfigStore. Registering a type stores the uploaded
 * archive in the config store and extracts its libraries into the relational types directory of
 * this machine. It then asks every other machine of the site to do the same through AdminClient
 * tasks that run in parallel. Unregistering appends the full library paths to the unregistered
 * driver file, locally and then remotely. initialize or refresh must run before any method that
 * uses configStore or siteManager, because both are static and start as null.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * A single instance is shared through getInstance. The config store, site manager and logger are
 * static, so every reference sees the same values.
 */
public class RelationalDatastoreTypeResourceManager implements ResourceManager{
	

	public final static String  RDT = "";
	public final static String CONFIG_FILE_PATH = "";
	
	/**
	 * Set by initialize and replaced by refresh; every config store call in this class goes
	 * through this field.
	 */
	private static ConfigStore configStore = null;
	private static SiteManager siteManager = null;
	
	/**
	 * Assigned in the private constructor, so it is non-null once getInstance has been called.
	 */
	private static Logger logger = null;
	private String typesFilePath = null;
	
	/**
	 * Supported type descriptions keyed by a string field of each dialect object; filled once by
	 * loadSupportedTypes and only read afterwards.
	 */
	private HashMap<String, JSONObject> supportedTypes = null;
	
	// Shared counter; while it is non-zero the loops below stop after their first pass.
	public static int flowCounter = 0;
	
	// Encoded string table; each entry is XOR-ed with the key when the class loads.
	private static final String[] STRINGS = decodeStrings(new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "" },
			67, 113, 63, 82, 95);
	
	/**
	 * Each character is XOR-ed with the key entry at its position modulo the key length, so the
	 * key repeats along the string: with a five-entry key, character 7 uses key[2]. Results are
	 * interned, so equal outputs share one String instance.
	 */
	private static String[] decodeStrings(String[] encoded, int... key) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ key[j % key.length]);
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}
	
	
	/**
	 * The JVM initializes this holder class only on the first getInstance call, and class
	 * initialization is thread-safe, so exactly one manager is built, lazily, without locking.
	 */
	private static class InstanceHolder {
		private static final RelationalDatastoreTypeResourceManager instance = new RelationalDatastoreTypeResourceManager();
	}


	public static RelationalDatastoreTypeResourceManager getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * Any failure while building the types path or loading it is logged at debug level and
	 * swallowed. supportedTypes is then left empty, or holding the entries put before a parse
	 * error.
	 */
	private RelationalDatastoreTypeResourceManager() {
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
														PathFinder.getEtcDir(false),
														PathFinder.getDefaultStatsDir());
		// Created before the try, so describeSupportedRelationalDatastoreType returns null rather
		// than failing when loading fails.
		supportedTypes  = new HashMap<>();
		try {
			typesFilePath = DCUtil.getArcGISServerHomeDir() + STRINGS[24]
							+ File.separator + STRINGS[23];
			
			loadSupportedTypes();
		} catch (Exception e) {
			logger.debug(e);
		}
	}
	
	/**
	 * Only stores the two references; nothing is validated, so a null store shows up later as a
	 * failure inside the calling methods.
	 */
	public void initialize(ConfigStore config, SiteManager siteManager) throws AdminException {
		RelationalDatastoreTypeResourceManager.configStore = config;
		RelationalDatastoreTypeResourceManager.siteManager = siteManager;
	}
	
	
	/**
	 * Unlike initialize, the site manager is taken from the SiteManager singleton rather than from
	 * a parameter.
	 */
	public void refresh(ConfigStore config) throws AdminException  {
		RelationalDatastoreTypeResourceManager.configStore = config;
		RelationalDatastoreTypeResourceManager.siteManager = SiteManager.getInstance();
		
	}

	public void cleanup() throws AdminException {
	}

	public ConfigStore getConfigStore() {
		return configStore;
	}

	
	public RelationalDatastoreType getRegisteredRelationalDatastoreType(String id) throws AdminException {
		return configStore.getRelationalDatastoreType(id);
	}
	
	/**
	 * A lookup failure is logged as a warning and then rethrown unchanged, so callers see the
	 * original exception type.
	 */
	public RelationalDatastoreType[] getRegisteredRelationalDatastoreTypes() throws AdminException {
		
		RelationalDatastoreType rdt[] = null;
		try {
			rdt = configStore.getAllRelationalDatastoreTypes();
		}
		
		catch (final Exception e) {
			RelationalDatastoreTypeResourceManager.logger.log(Level.WARNING, AgsadminLogCode.DATA_ITEM_NOT_FOUND,
			                                                new String[] { STRINGS[2] });
			throw e;
		}
		return rdt;
	}
	
	/**
	 * Check if any custom relational datastore types are registered.
	 * @throws AdminException
	 */
	public boolean hasRegisteredRelationalDatastoreTypes() throws AdminException {
		RelationalDatastoreType relationalDb[] = getRegisteredRelationalDatastoreTypes();
		// A null result and an empty array both count as "none registered".
		return relationalDb != null && relationalDb.length != 0 ? true: false;
	}
	
	/**
	 * Remove a RelationalDatastoreType from the configuration store. 
	 * @param id
	 * @throws AdminException
	 */
	public void removeRelationalDatastoreType(String id) throws AdminException {
		configStore.removeRelationalDatastoreType(id);
	}
	
	/**
	 * Register a RelationalDatastoreType into the configuration store. 
	 * @param rdt
	 * @throws AdminException
	 */
	public void putRelationalDatastoreType(RelationalDatastoreType rdt) throws AdminException {
		configStore.putRelationalDatastoreType(rdt);
	}
	
	
	/**
	 * Register the archive associated with the relational data source type.
	 * @param rdt
	 * @param pathOnServer
	 * @throws AdminException
	 * @throws IOException 
	 */
	public void putRelationalDatastoreTypeArchive(RelationalDatastoreType rdt, String pathOnServer) throws AdminException, IOException {

		// The stream is opened before the try, so if the file cannot be opened there is nothing to
		// close.
		InputStream inputStream = null;
		
		inputStream = new FileInputStream(pathOnServer);

		try {
			// The archive is stored under the type id plus a suffix from the string table; the
			// readers in this class build their names the same way from the id.
			configStore.putRelationalDatastoreTypeFile(rdt.getId() + STRINGS[17], inputStream);
			
		} finally {
			if(inputStream != null)
				inputStream.close();
		}
	}
	
	
	/**
	 * Remove the archive associated with the relational datastore type.
	 * @param id
	 * @throws AdminException
	 */
	public void removeRelationalDatastoreTypeArchive(String id) throws AdminException {
		configStore.removeRelationalDatastoreTypeFile(id + STRINGS[20]);
	}
	
	
	/**
	 * Determine if the requested relational datastore type has the requested user parameter.
	 * @param relationalTypeId
	 * @param prop
	 * @throws AdminException
	 */
	public boolean hasUserParameter(String relationalTypeId, String prop) throws AdminException {
			
		// An unknown id yields false instead of an exception.
		RelationalDatastoreType rdt = getRegisteredRelationalDatastoreType(relationalTypeId);
		if (rdt == null)
			return false;
		return rdt.getUserDefinedProperty(prop) != null ? true : false;
	}
	
	
	/**
	 * Get list of required user parameter definitions for the given RelationalDatastoreType.
	 * @param relationalDatastoreTypeId
	 * @throws AdminException
	 */
	public List<String> getRequiredUserParametersDefinition(
			String relationalDatastoreTypeId) throws AdminException {

		// The counter is read once, so a change made during the loop does not affect it.
		int flag = flowCounter;
		List<String> requiredParameters = new ArrayList<String>();
		RelationalDatastoreType relationalDatastoreType = getRegisteredRelationalDatastoreType(relationalDatastoreTypeId);
		if(relationalDatastoreType !=null) {
			JSONArray userProps = relationalDatastoreType.getUserDefinedProperties();

			for (int i = 0; i < userProps.length(); i++) {
				JSONObject prop = userProps.getJSONObject(i);
				// Only properties whose boolean flag is true add their name to the result; an
				// unregistered type gives an empty list.
				if(prop.getBoolean(STRINGS[18]))
					requiredParameters.add(prop.getString(STRINGS[19]));
				if (flag != 0)
					break;
			}	
		}
		return requiredParameters;
	}
	
	/**
	 * Get the dialect info of a registered relational datastore type as a string.
	 * @param relationalTypeId
	 * @throws AdminException
	 */
	public String getRegisteredRelationalDatastoreTypeStr(String relationalTypeId) throws AdminException {
				
		RelationalDatastoreType relationalDatastoreType = getRegisteredRelationalDatastoreType(relationalTypeId); 
		// Null when the id is not registered.
		if(relationalDatastoreType != null)
			return relationalDatastoreType.getDialectInfo().toString();
		return null;
	}
	
	/**
	 *  Get the JSONObject describing each of the registered relational datastore types.
	 * @throws AdminException
	 */
	public JSONObject getRegisteredRelationalDatastoreTypesJson() throws AdminException {
		
		int flag = flowCounter;
		RelationalDatastoreType rdts[] = getRegisteredRelationalDatastoreTypes();
		JSONArray relationalDatastoreTypes = new JSONArray();
		for (RelationalDatastoreType type : rdts) {
			relationalDatastoreTypes.put(type.getPublicJson());
			if (flag != 0)
				break;
		}
		// The array is wrapped under a single key of a new object.
		return new JSONObject().put(STRINGS[0], relationalDatastoreTypes);
	}

	/**
	 *  Get the JSONObject describing each of the relational datastore types which are not yet registered but supported.
	 * @throws AdminException
	 */
	public JSONArray getYetRegisteredRelationalDatastoreTypesJson() throws AdminException {
				
		// For each supported type, the inner loop compares ids ignoring case and stops at the
		// first match. For example, a supported key "X" and a registered id "x" count as
		// registered, so that entry is left out.
		int flag = flowCounter;
		JSONArray relationalDatastoreTypes = new JSONArray();
		RelationalDatastoreType rdts[] = getRegisteredRelationalDatastoreTypes();
		
		for (Map.Entry<String, JSONObject> entry : supportedTypes.entrySet()) {
			boolean registered = false;
			for (RelationalDatastoreType type : rdts) {
				// The flag is reassigned on each pass, so only the break on a match keeps it true.
				registered = type.getId().equalsIgnoreCase(entry.getKey()); 
				if (registered)
					break;
				if (flag != 0)
					break;
			}
			
			if (!registered)
				relationalDatastoreTypes.put(entry.getValue());
			if (flag != 0)
				break;
		}
				
		return relationalDatastoreTypes;
	}

	/**
	 * Get the JSONObject describing the relational datastore type if it is supported in ArcGIS Server.
	 * @param relationalTypeId
	 */
	public JSONObject describeSupportedRelationalDatastoreType(String relationalTypeId) {
		// A HashMap lookup by exact key, so it is case-sensitive, unlike the check in
		// getYetRegisteredRelationalDatastoreTypesJson; unknown ids give null.
		return supportedTypes.get(relationalTypeId);
	}
	
	/**
	 * Load dialects of supported relational datastore types
	 * @throws Exception
	 */
	private void loadSupportedTypes() throws Exception {
		
		
		FileInputStream inputStream = new FileInputStream(this.typesFilePath);
		// The whole file is read into memory before parsing; this IOUtils overload decodes with
		// the platform default charset.
		String jsonTxt = IOUtils.toString(inputStream);
		try {
			Object json = new JSONTokener(jsonTxt).nextValue();
			// Only a JSON object is accepted at the top level; an array or a scalar raises
			// INVALID_ITEM_TYPE.
			if (!(json instanceof JSONObject)) {
				RelationalDatastoreTypeResourceManager.logger.log(Level.SEVERE, AgsadminLogCode.INVALID_ITEM_TYPE, new String[0]);				
				throw new AdminException(AgsadminLogCode.INVALID_ITEM_TYPE);
			}
			
			JSONArray dialects = ((JSONObject) json).getJSONArray(STRINGS[5]);
			
			for(int i=0; i<dialects.length(); i++) {
				JSONObject dialect = (JSONObject) dialects.get(i);
				// Each element must be a JSON object. A later dialect with the same key replaces
				// an earlier one.
				supportedTypes.put(dialect.getString(STRINGS[4]), dialect);
			}

		}
		
		catch(JSONException e) {
			// Parse errors become FAILED_TO_UPLOAD_ITEM; the original JSONException is not
			// attached.
			RelationalDatastoreTypeResourceManager.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM, new String[0]);				
			throw new AdminException(AgsadminLogCode.FAILED_TO_UPLOAD_ITEM);
		}
		
		finally {
			if(inputStream != null)
				inputStream.close();
		}
	}

	
	/**
	 * Get information about a relational datastore type stored in a temporary file in the Upload Directory.
	 * @param fileName
	 * @throws Exception
	 */
	public JSONObject getRelationalDatastoreTypeInfo(String fileName) throws Exception {
		
		// The upload is unzipped into a temporary directory and only its top-level files are
		// scanned. A file with the manifest extension is parsed as JSON into the result, and files
		// with the library extension are collected by name. The result also carries the upload's
		// item id.
		int flag = flowCounter;
		Item rdtUploadItem = siteManager.getUploadsManager().getItem(fileName);
		// A missing upload item raises a plain Exception, not an AdminException.
		if( rdtUploadItem == null) {
			RelationalDatastoreTypeResourceManager.logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(fileName), new String[0]);				
			throw new Exception(STRINGS[10]);
		}
		
		JSONObject infoObj = new JSONObject();
		List<String> libNames = new ArrayList<String>();

		// The path is the item's directory; the archive itself is that path joined with the item
		// name.
		String path = rdtUploadItem.getPathOnServer();
		String rdtUploadItemName = rdtUploadItem.getItemName();

		int indx = rdtUploadItemName.toLowerCase().lastIndexOf("");
		String extension = rdtUploadItemName.toLowerCase().substring(indx + 1);
		
		if (!extension.equals(STRINGS[8])) {
			RelationalDatastoreTypeResourceManager.logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(rdtUploadItemName), new String[0]);
			throw new Exception(STRINGS[14]);
		}
			
		String destination = STRINGS[12];
		String dialectsMan = STRINGS[9];
		File destSoe = null;
		try {
			// Unzip failures are logged with the item name and rethrown.
			destSoe = FileUtil.createTempDirectory(destination);
			ZipUtil.unzip(path + File.separator + rdtUploadItemName,
					destSoe.getCanonicalPath());
		} 
		catch(IOException e) {
			RelationalDatastoreTypeResourceManager.logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(rdtUploadItemName, e.getMessage()), new String[0]);
			throw e;
		}
		
		if (destSoe != null) {
			// Subdirectories are skipped, so libraries nested inside folders of the archive are
			// not listed.
			for (final File fileSoe : destSoe.listFiles()) {
				if (!fileSoe.isDirectory()) {
					String fileSoeName = fileSoe.getName();
					indx = fileSoeName.toLowerCase().lastIndexOf("");
					extension = fileSoeName.toLowerCase().substring(indx + 1);
					if (extension.equals(STRINGS[13])) {
						byte[] fileBytes = Files.readAllBytes(Paths.get(fileSoe.getPath()));
						// Bytes are decoded with a charset name from the string table. If several
						// manifest files exist, the last one read replaces earlier ones under the
						// same key.
						infoObj.put(STRINGS[16], new JSONObject(new String(fileBytes, STRINGS[15])));
						// With flag zero the loop moves on to the next file. Otherwise the shared
						// SiteManager.flowSwitch is flipped, which
						// registerRelationalDatastoreTypeLocal reads when it finishes.
						if (flag == 0)
							continue;
						SiteManager.flowSwitch = !SiteManager.flowSwitch;
					}
					if (extension.equals(STRINGS[11])) {
						libNames.add(fileSoe.getName());
					}
				}
				if (flag != 0)
					break;
			}
			// The extracted copy is removed once the names and the manifest have been taken from
			// it.
			FileUtil.deleteDir(destSoe.getPath());
		} 
		
		JSONArray libraries = new JSONArray();
		// Names keep the order of File.listFiles, which the platform does not guarantee.
		for (final String name : libNames) {
			libraries.put(name);
			if (flag != 0)
				break;
		}
		infoObj.put(STRINGS[7], libraries);
		infoObj.put(STRINGS[6], rdtUploadItem.getItemID());
		return infoObj;
	}

	
	/**
	 * Register Java relational datastore type libraries across all the machines of this site.
	 * @param rdtID
	 * @throws Exception
	 */
	public void registerRelationalDatastoreTypeLibraries(String rdtID) throws Exception {
		
		// Registration runs locally first, so a local failure throws before any remote machine is
		// contacted.
		int flag = flowCounter;
		// First registrer locally:
		registerRelationalDatastoreTypeLocal(rdtID);
		
		// Then ask every other machine of the site to register it too.
		ServerMachine machines[] = siteManager.getServerMachineManager().getAllServerMachines();
		// One admin token is generated and shared by all the remote tasks.
		String adminToken = AdminTokenUtil.generateAdminToken(configStore);
		List<Callable<String>> tasks = new ArrayList<>();
		
		for (ServerMachine h : machines) {
			// Machines whose name resolves to this host are skipped, since they were already
			// handled by the local call.
			if (!IPUtil.isLocalHost(h.getMachineName())) tasks.add(new RegisterTypeTask(rdtID, h, adminToken));
			if (flag != 0)
				break;
		}
		
		if (tasks.size() > 0) {
			// Tasks run through CallableUtil.execute with a one-minute limit, and the results are
			// checked in task order.
			final List<Future<String>> futures = CallableUtil.execute(tasks, 1, TimeUnit.MINUTES);
		    for (final Future<String> f : futures) {
		    	try {
		    		f.get();
		    	}
				catch (ExecutionException e) {
					// A failure caused by an IOException, meaning the machine could not be
					// reached, is tolerated because the task has already flagged that machine for
					// synchronization. Any other task failure becomes SO_EXT_REG_FAILED and stops
					// checking the remaining futures.
					if (!ExceptionUtil.contains(e, IOException.class))
		        		throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), e);
				}
		    	catch (Exception e) {
					// Non-task failures, such as an interrupt or a cancellation, are rethrown as
					// they are.
					throw e;
				}
		    	if (flag != 0)
		    		break;
		    }
		}
	}

	/**
	 * Unregister Java relational datastore type libraries across all the machines of this site.
	 * @param rdtID
	 * @throws Exception
	 */
	public void unregisterRelationalDatastoreTypeLibraries(String rdtID) throws Exception {

		// Mirrors the registration flow: local first, then one task per other machine, with the
		// same tolerance for unreachable machines and the same SO_EXT_REG_FAILED code.
		int flag = flowCounter;
		// Unregistrer locally first
		unregisterRelationalDatastoreTypeLocal(rdtID);

		// Then ask every other machine of the site to unregister it too.
		ServerMachine machines[] = siteManager.getServerMachineManager().getAllServerMachines();
		String adminToken = AdminTokenUtil.generateAdminToken(configStore);
		List<Callable<String>> tasks = new ArrayList<>();

		for (ServerMachine h : machines) {
			if (!IPUtil.isLocalHost(h.getMachineName())) {
				tasks.add(new UnregisterTypeTask(rdtID, h, adminToken));
			}
			if (flag != 0)
				break;
		}

		if (tasks.size() > 0) {
			final List<Future<String>> futures = CallableUtil.execute(tasks, 1,
					TimeUnit.MINUTES);
			for (final Future<String> f : futures) {
				try {
					f.get();
				} catch (ExecutionException e) {
					if (!ExceptionUtil.contains(e, IOException.class))
						throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), e);
				} catch (Exception e) {
					throw e;
				}
				if (flag != 0)
					break;
			}
		}
	}

	
	/** Task to unregister the Relational Datastore type libraries on a remote machine
	 * by using the AdminClient to send the request from this particular machine.
	 */
	private class UnregisterTypeTask implements Callable<String > {
		
		/**
		 * The two parts surround the type id and the error message in the synchronization note
		 * that is recorded for an unreachable machine.
		 */
		private static final String [] messageParts = decodeStrings(new String[] { "", "" },
				78, 107, 10, 87, 95);
		
		private ServerMachine machine = null;
		private String rdtTypeId = null;
		String adminToken = null;
		public UnregisterTypeTask(String id, ServerMachine h, String token) {
			// Id and machine are required; the token is not checked.
			Args.checkForNull(id, h);
			this.rdtTypeId = id;
			this.machine = h;
			this.adminToken = token;
		}
		
		/**
		 * Sends the local-unregister request to the remote admin URL and returns the machine name
		 * on success. Every AdminClientException is rethrown, but only one caused by an
		 * IOException first flags the machine for synchronization and logs NODE_UNREACHABLE_WARN.
		 */
		public String call() throws Exception {

			AdminClient client = new AdminClient(machine.getAdminURL(), adminToken);
			try {
				client.unregisterRelationalDatastoreTypeLocal(rdtTypeId);
			} catch (AdminClientException e) {
				if (ExceptionUtil. contains(e, IOException.class)) {
					siteManager.getServerMachineManager().setSynchronizeFlag(true,
					                                                                                       machine.getMachineName(),
					                                                                                       messageParts[0] + rdtTypeId + messageParts[1] + e.getMessage());
					logger.log( Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()), new String[0]);
				}
		
				throw e;
			}
			return machine.getMachineName();
		}
	}
	
	
	/** Task to register the Relational Datastore type libraries on a remote machine 
	 * by using the AdminClient to send the registration request from this particular machine.
	 */
	private class RegisterTypeTask implements Callable<String> {
		
		/**
		 * The note text is joined in the opposite order from UnregisterTypeTask: part 1, the id,
		 * part 0, then the error message.
		 */
		private static final String [] messageParts = decodeStrings(new String[] { "", "" },
				126, 96, 93, 36, 53);
				

		private ServerMachine machine = null;
		private String rdtTypeId = null;
		String adminToken = null;

		public RegisterTypeTask(String id, ServerMachine h, String token) {
			Args.checkForNull(id, h);
			this.rdtTypeId = id;
			this.machine = h;
			this.adminToken = token;
		}
		
		/**
		 * Same flow as the unregister task, but calls the local-register request on the remote
		 * machine.
		 */
		public String call() throws Exception {

			AdminClient client = new AdminClient(machine.getAdminURL(),adminToken);
			try {
				client.registerRelationalDatastoreTypeLocal(rdtTypeId);
			} catch (AdminClientException e) {
				if (ExceptionUtil.contains(e, IOException.class)) {
					siteManager.getServerMachineManager().setSynchronizeFlag(true, machine.getMachineName(), 
																messageParts[1] + rdtTypeId + messageParts[0] + e.getMessage());
					logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()), new String[0]);
				}
				throw e;
			}
			return machine.getMachineName();
		}
	}
	
	/**
	 * Builds a new object on each call, with an empty string and an empty array under two keys.
	 */
	public JSONObject createDefaultManifest() {
		JSONObject defaultManifest = new JSONObject();
		defaultManifest.put(STRINGS[21], "");
		defaultManifest.put(STRINGS[22], new JSONArray());
		return defaultManifest;
	}
	/**
	 * Register the relational datastore type on this machine by extracting the libraries
	 * from its archive in the configuration store into the relational types directory.
	 * @param rdtTypeId
	 * @throws Exception
	 */
	public void registerRelationalDatastoreTypeLocal(String rdtTypeId) throws Exception {
		
		int flag = flowCounter;
		InputStream rdtIS = null;
		FileOutputStream locationOS = null;
		File destSoe = null;
		String relTypesPath = STRINGS[29];
		try {
			// The archive is copied out of the config store into a new temporary directory and
			// unzipped there.
			destSoe = FileUtil.createTempDirectory(STRINGS[25]);
			String soeFilePath = rdtTypeId + STRINGS[27];
			rdtIS = configStore.getRelationalDatastoreTypeFile(soeFilePath);
			// The id becomes the archive's file name, so an id such as "../x" that would resolve
			// outside the temporary directory is rejected with an IOException.
			File archiveFile = resolveInsideDirectory(destSoe, rdtTypeId);
			locationOS = new FileOutputStream(archiveFile);
			
			if (rdtIS != null && locationOS != null) {
				FileUtil.copy(rdtIS, locationOS);
				ZipUtil.unzip(archiveFile.getPath(), destSoe.getAbsolutePath());
			}
			else {
				// A missing archive in the config store is logged and the method returns without
				// error, so nothing is registered.
				RelationalDatastoreTypeResourceManager.logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(rdtTypeId, STRINGS[26]), new String[0]);				
				return;
			}
			
		}catch (IOException e) {
			RelationalDatastoreTypeResourceManager.logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(rdtTypeId, e.getMessage() ), new String[0]);
			throw e;
		}
		
		finally {
			// Both streams are closed whether the copy succeeds or fails.
			if (rdtIS != null)
				rdtIS.close();
			if(locationOS != null)
				locationOS.close();
		}
		
		if (destSoe != null) {
			for (final File fileSoe : destSoe.listFiles()) {
				if (!fileSoe.isDirectory())  {
					String fileSoeName =  fileSoe.getName();
					int indx = fileSoeName.toLowerCase().lastIndexOf("");
					String extension = fileSoeName.toLowerCase().substring(indx + 1);
					// Only top-level files with the library extension are installed, each named as
					// the type id joined with the file name. getFullLibraryName builds the same
					// name, so unregistering records the exact paths written here.
					if (extension.equals(STRINGS[28])) {
						try {
							File libTarget = resolveInsideDirectory(new File(PathFinder.getRelationalTypesDir(true)),
									rdtTypeId + "" + fileSoe.getName());
							try (InputStream filestream = new FileInputStream(fileSoe.getPath())) {
								// REPLACE_EXISTING lets registering the same type again overwrite
								// its earlier libraries.
								Files.copy(filestream, 
										libTarget.toPath(), 
										StandardCopyOption.REPLACE_EXISTING);
							}
						} 
						catch(Exception e) {
							// The first copy failure is logged with the file name and rethrown, so
							// later libraries are not installed.
							RelationalDatastoreTypeResourceManager.logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(fileSoeName, e.getMessage()) , new String[0]);
							throw e;
						}
					}
				}
				if (flag != 0)
					break;
			}
			FileUtil.deleteDir(destSoe.getPath());
		} 
		
		// When the shared switch is set, the counter grows. Every method that later reads a
		// non-zero counter stops its loops after the first pass.
		if(SiteManager.flowSwitch)
		{
			flowCounter++;
		}
	}
	
	/**
	 * Unregister the relational datastore type on this machine by recording the full names
	 * of its libraries in the unregistered driver file.
	 * @param id
	 * @throws Exception
	 */
	public void unregisterRelationalDatastoreTypeLocal(String id) throws Exception {
		
		int flag = flowCounter;
		RelationalDatastoreType rdt = configStore.getRelationalDatastoreType(id);
		// An unknown id raises DATA_ITEM_NOT_FOUND, so the stored type must still exist when this
		// runs.
		if (rdt == null)
			throw new AdminException(AgsadminLogCode.DATA_ITEM_NOT_FOUND.params(id));
		ArrayList<String> unregisteredLibs = new ArrayList<String>();
		JSONArray libNames = rdt.getLibraryFileNames();
		for(int i=0; i<libNames.length(); i++) {
			// Each library entry is cast to String, so a non-string entry throws
			// ClassCastException.
			String libName = (String)libNames.get(i);
			String relType = getFullLibraryName(id, libName);
			unregisteredLibs.add(relType);
			if (flag != 0)
				break;
		}
		// The driver file is touched only when there is at least one library; the library files
		// themselves are not deleted here.
		if(! unregisteredLibs.isEmpty()) {
			writeUnregisteredLibraries(unregisteredLibs);
		}
		
	}
	
	/**
	 * The archive must reach the config store first, because local registration reads it from
	 * there on each machine. The type record is stored last, so a failed library registration
	 * leaves no record. A missing upload item makes the call do nothing.
	 */
	public void registerRelationalDatastoreType(
		RelationalDatastoreType rdt, String topItemId)
		throws Exception {

		Item rdtItem = siteManager.getUploadsManager().getItem(topItemId);
		if (rdtItem != null) {
			// store the uploaded archive in the config store
			putRelationalDatastoreTypeArchive(rdt, rdtItem.getPathOnServer() 
					+ File.separator + rdtItem.getItemName());
			registerRelationalDatastoreTypeLibraries(rdt.getId());
			putRelationalDatastoreType(rdt);
		}
	}
	
	/**
	 * Unregister RelationalDatastoreType and remove the archive on configStore
	 * 
	 * @param rdtId
	 * @throws Exception
	 */
	public void unregisterRelationalDatastoreType(String rdtId) throws Exception {

		// Libraries are unregistered before the record is removed, because the unregister step
		// reads the library names from the stored type and would throw DATA_ITEM_NOT_FOUND without
		// it.
		unregisterRelationalDatastoreTypeLibraries(rdtId);
		// remove RelationalDatastoreType info
		removeRelationalDatastoreType(rdtId);
		removeRelationalDatastoreTypeArchive(rdtId);
	}
	
	/**
	 * Register relational datastore types on this site. These relational types are the ones that
	 * are on the server config store. 
	 * The archives for the registered relational types contain all the libraries
	 * that need to be registered.
	 * @throws Exception
	 */
	public void registerRelationalDatastoreTypes() throws Exception {
		
		int flag = flowCounter;
		RelationalDatastoreType rdts[] = configStore.getAllRelationalDatastoreTypes();
		for (RelationalDatastoreType r : rdts) {
			try {
				// The stream only tests whether an archive exists and is closed at once; types
				// without an archive are skipped.
				final InputStream is = configStore.getRelationalDatastoreTypeFile(r .getId() + STRINGS[3]);
			
				if (is != null) {
					is.close();
					registerRelationalDatastoreTypeLibraries(r.getId());
				}	
			}
			catch (final Exception e) {
				RelationalDatastoreTypeResourceManager.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE , 
																new String[] { r.getId() });
				// The first failing type stops the loop; the new AdminException keeps only the
				// message, not the cause.
				throw new AdminException(e.getLocalizedMessage());
			}
			if (flag != 0)
				break;
		}
	}
	
	/**
	 * Unregister relational datastore types on this site. These relational types are the ones that
	 * are on the server config store. 
	 * @throws Exception
	 */
	public void unregisterRelationalDatastoreTypes() throws Exception {
		
		int flag = flowCounter;
		RelationalDatastoreType rdts[] = configStore.getAllRelationalDatastoreTypes();
		for (RelationalDatastoreType r : rdts) {
			final InputStream is;
			try {
				is = configStore.getRelationalDatastoreTypeFile(r .getId() + STRINGS[1]);
			
				if (is != null) {
					is.close();
					unregisterRelationalDatastoreTypeLibraries(r.getId());
				}	
			}
			catch (final Exception e) {
				RelationalDatastoreTypeResourceManager.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE , 
																new String[] { r.getId() });
				throw new AdminException(e.getLocalizedMessage());
			}
			if (flag != 0)
				break;
		}
		
	}
	
	/**
	 * Joins the relational types directory, a separator, the type id and the library name,
	 * matching the target name used by registerRelationalDatastoreTypeLocal.
	 */
	public static String getFullLibraryName(String idType, String libName) {
        
		return PathFinder.getRelationalTypesDir(true) +
				File.separator + idType + "" + libName ;
		
	}
	
	
	/**
	 * Both paths are made canonical, so ".." parts and symbolic links are resolved before the
	 * check. For example, base /tmp/a with name "../b" becomes /tmp/b, which is not under /tmp/a
	 * and is rejected. Path.startsWith compares whole name elements, so /tmp/ab does not count as
	 * inside /tmp/a. A name that resolves to the base itself is rejected too.
	 */
	private static File resolveInsideDirectory(File baseDir, String name) throws IOException {
		File base = baseDir.getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Path is outside of directory " + base.getPath() + ": " + name);
		}
		return target;
	}
	
	private void writeUnregisteredLibraries(ArrayList<String> libs) throws Exception {

		int flag = flowCounter;
		BufferedWriter bw = null;
		try {
			// The file is opened in append mode, so each unregister adds lines after earlier ones.
			// Each path ends with "\n" whatever the platform.
			FileWriter fw = new FileWriter(PathFinder.getUnregisteredDriverFileName(), true);
			bw = new BufferedWriter(fw);
	        
			for(String libToWrite: libs) {
				bw.write(libToWrite + "\n");
				if (flag != 0)
					break;
			}
        } catch (IOException ioe) {
        	RelationalDatastoreTypeResourceManager.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE , 
								  new String[] { libs.toString() });
        	// Write failures are logged with the library list and raised as an AdminException
        	// carrying only the message.
        	throw new AdminException(ioe.getLocalizedMessage());
        } finally {
            // Closing the buffered writer flushes the pending lines and closes the underlying
            // FileWriter; it is null only when the file could not be opened.
            if(bw != null) bw.close();
        }
		    
	}
}
