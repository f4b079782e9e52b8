/*
 * Folder and service operations over the config store inherited from StoreResourceManager. Lookups
 * go straight to the store. Changes first check whether the target exists, as each operation
 * requires, and otherwise throw AdminException with a log code. Starting a service means changing
 * its configured state and writing it back with putService. Item info and uploaded files are
 * stored alongside the service. Nothing is cached here; every call reads the store again.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.StoreResourceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manages the site's folders and services as the config store keeps them.
 */
public class ServiceManager extends StoreResourceManager {

	static final String KEY_FOLDER_NAME = "folderName";
	static final String KEY_SERVICE_NAME = "serviceName";

	public Folder[] getAllFolders() throws AdminException {
		return configStore.getAllFolders();
	}

	/**
	 * @return the folder, or null if there is none; "" is the root folder
	 */
	public Folder getFolder(String folderName) throws AdminException {
		return configStore.getFolder(folderName);
	}

	public void createFolder(Folder folder) throws AdminException {
		// Existence is tested before the put, so creating a folder whose name is already taken
		// fails with FOLDER_ALREADY_EXISTS instead of overwriting it.
		if (configStore.existsFolder(folder.getName())) {
			throw new AdminException(AgsadminLogCode.FOLDER_ALREADY_EXISTS.params(folder.getName()));
		}
		configStore.putFolder(folder);
	}

	public Service[] getAllServices(String folderName) throws AdminException {
		return configStore.getAllServices(folderName);
	}

	/**
	 * @return the service, or null if there is none
	 */
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
		return configStore.getService(folderName, serviceName, serviceType);
	}

	/**
	 * The service, as a user the portal has signed in may reach it when the server is federated: the portal has
	 * checked the user's token (in additionalData) already, so the service is given if it exists and, unless
	 * includeStopped, is configured started.
	 */
	public Service getServiceInFederatedMode(String folderName, String serviceName, String serviceType, Privilege privilege,
			Map<String, String> additionalData, boolean includeStopped) throws AdminException {
		Service service = getService(folderName, serviceName, serviceType);
		// Unless includeStopped is set, a service whose configured state is not STARTED is treated
		// as absent and gives null.
		if (service == null || (!includeStopped && service.getConfiguredState() != State.STARTED)) {
			return null;
		}
		return service;
	}

	/**
	 * Whether the feature service over a relational catalog can serve its data: it is configured started.
	 */
	public boolean isSourceRelationalCatalogAccesible(Service featureService, ArcGISPortal portal, String token, String referrer)
			throws AdminException {
		// Only the configured state is consulted; for example, a STOPPED feature service gives
		// false.
		return featureService.getConfiguredState() == State.STARTED;
	}

	/**
	 * @return the instance statistics of the service on each of the given machines, as the app server gives them;
	 *         the site's own key and password are the credentials
	 */
	public ServiceStatInfo[] getServiceStats(String folderName, Service service, Map<String, ServerMachineConfig> machines)
			throws AdminException {
		List<ServiceStatInfo> stats = new ArrayList<ServiceStatInfo>();
		try {
			AppServer appServer = AppServer.getInstance();
			// Adds one entry per machine, in the map's value order; the site key and password are
			// read from the store again for each machine.
			for (ServerMachineConfig machine : machines.values()) {
				stats.add(appServer.getServiceStatsOnMachine(folderName, service.getName(), service.getType(),
						configStore.getSiteKey(), configStore.getSitePassword(), machine));
			}
		} catch (AdminException e) {
			// An AdminException passes through unchanged, and any other failure is wrapped, so
			// callers see a single exception type.
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return stats.toArray(new ServiceStatInfo[0]);
	}

	/**
	 * Adds a service to a folder, configured to be started or stopped.
	 */
	public void createService(String folderName, Service service, boolean start) throws AdminException {
		// The duplicate check uses folder, name and type together, so the same name with a
		// different type is allowed.
		if (configStore.getService(folderName, service.getName(), service.getType()) != null) {
			throw new AdminException(AgsadminLogCode.SERVICE_ALREADY_EXISTS.params(
					new FQServiceName(folderName, service.getName(), service.getType())));
		}
		// The configured state is always set from start, whatever state the incoming service
		// carried.
		service.setConfiguredState(start ? State.STARTED : State.STOPPED);
		configStore.putService(folderName, service);
	}

	public void editService(String folderName, Service service) throws AdminException {
		// The edit is refused with SERVICE_NOT_FOUND unless the service already exists; otherwise
		// the new configuration replaces the old one whole.
		requireService(new FQServiceName(folderName, service.getName(), service.getType()));
		configStore.putService(folderName, service);
	}

	/**
	 * Deletes the services of the list.
	 * @param continueOnError whether to go on with the rest when one can't be deleted; the first error is thrown
	 *        at the end
	 */
	public void deleteServicesEx(List<FQServiceName> serviceNames, boolean continueOnError) throws AdminException {
		// Keeps only the first failure; later ones are dropped while continueOnError keeps the
		// loop going.
		AdminException first = null;
		for (FQServiceName name : serviceNames) {
			try {
				// A missing service is reported as SERVICE_NOT_FOUND before any removal is
				// attempted.
				requireService(name);
				configStore.removeService(name.getFolderName(), name.getServiceName(), name.getServiceType());
			} catch (AdminException e) {
				// Without continueOnError, the first failure stops the loop: earlier services stay
				// deleted and later ones are untouched.
				if (!continueOnError) {
					throw e;
				}
				if (first == null) {
					first = e;
				}
			}
		}
		if (first != null) {
			// For example, given three names where the second is missing and continueOnError is
			// true, the first and third are removed and then the second's SERVICE_NOT_FOUND is
			// thrown.
			throw first;
		}
	}

	private Service requireService(FQServiceName name) throws AdminException {
		Service service = configStore.getService(name.getFolderName(), name.getServiceName(), name.getServiceType());
		if (service == null) {
			throw new AdminException(AgsadminLogCode.SERVICE_NOT_FOUND.params(name));
		}
		return service;
	}

	/**
	 * Sets the services of the list to be started.
	 */
	public void startServices(List<FQServiceName> serviceNames) throws AdminException {
		for (FQServiceName name : serviceNames) {
			// A missing name throws at this point, and services earlier in the list stay saved as
			// STARTED.
			Service service = requireService(name);
			service.setConfiguredState(State.STARTED);
			configStore.putService(name.getFolderName(), service);
		}
	}

	/**
	 * @return the item information of the service, empty if it has none
	 */
	public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
		ServiceItemInfo info = configStore.getServiceItemInfo(folderName, serviceName, serviceType);
		// Absent info is replaced by new ServiceItemInfo(null), so callers never receive null.
		return info == null ? new ServiceItemInfo(null) : info;
	}

	public void updateServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo info) throws AdminException {
		requireService(new FQServiceName(folderName, serviceName, serviceType));
		configStore.putServiceItemInfo(folderName, serviceName, serviceType, info);
	}

	/**
	 * Keeps a file with the service's item information, at the folder (relative to the item information) given.
	 */
	public void uploadServiceItem(String folderName, String serviceName, String serviceType, String relativeDir, String fileName,
			InputStream content) throws AdminException {
		requireService(new FQServiceName(folderName, serviceName, serviceType));
		// The stored path is relativeDir, then the platform separator, then fileName; for example,
		// thumbnail and a.png give thumbnail/a.png on Unix.
		configStore.putServiceItemInfoUploadedContent(folderName, serviceName, serviceType, relativeDir + File.separator + fileName, content);
	}

	/**
	 * @return the feature services that draw on a relational catalog service: those with a service property
	 *         whose value is the catalog's full name; each as {"folderName": ..., "serviceName": ...}
	 */
	public JSONArray getDependentFeatureServices(String catalogFullName) throws AdminException {
		JSONArray result = new JSONArray();
		// Scans every service in every folder, so the cost grows with the size of the site.
		for (Folder folder : configStore.getAllFolders()) {
			for (Service service : configStore.getAllServices(folder.getName())) {
				JSONObject props = service.getJsonProperties();
				// Services without properties, or of any type other than FeatureServer, are
				// skipped.
				if (props == null || !GISServiceTypes.FeatureServer.toString().equals(service.getType())) {
					continue;
				}
				for (String key : props.keySet()) {
					// Any property value can match, and the comparison ignores case, so a catalog
					// name written in a different case still counts.
					if (catalogFullName.equalsIgnoreCase(props.optString(key))) {
						JSONObject dependent = new JSONObject();
						dependent.put(KEY_FOLDER_NAME, folder.getName());
						dependent.put(KEY_SERVICE_NAME, service.getName());
						result.put(dependent);
						// break ensures a service is listed once, even when several of its
						// properties name the catalog.
						break;
					}
				}
			}
		}
		return result;
	}
}
