/*
 * Hooks that run as services are added, renamed, started and stopped. The add, rename, start and
 * beforeStart hooks throw AdminException for a service whose type its provider's TypeManager
 * doesn't know; the remove and stop hooks accept every service. Rename builds a new Service from a
 * JSON copy that carries the new name, leaving the given one untouched. validateDatasource checks
 * only the local file system, and test checks that at least one service type is registered at all.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;

import java.io.File;

/**
 * Processes the configuration of services as they are added, renamed, started and stopped. A service's type
 * must be registered with the service's provider for the service to be added, renamed or started.
 */
class ConfigFactoryProcessorImpl {

	void shutdown() {
	}

	/**
	 * Checks that the data a connection points at can be reached from this machine: the connection names a
	 * file or folder that exists and can be read.
	 */
	void validateDatasource(String connection, String password, DataItemValidationResult result) {
		// A null connection is invalid; otherwise the trimmed text is treated as a local path that
		// must exist and be readable.
		File data = connection == null ? null : new File(connection.trim());
		result.putIsValid(data != null && data.exists() && data.canRead());
	}

	/**
	 * @throws AdminException if the service's type is not registered with the service's provider
	 */
	private void checkTypeRegistered(Service svc) {
		TypeManager typeManager = TypeManager.getTypeManager(svc.getProvider());
		// A provider with no TypeManager and a type its manager doesn't know both end as a null
		// typeInfo, so they raise the same error.
		ServiceTypeInfo typeInfo = typeManager == null ? null : typeManager.getServiceTypeInfo(svc.getType());
		if (typeInfo == null)
			throw new AdminException(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(svc.getType()).message());
	}

	Service onAdd(String folderPath, Service svc) {
		checkTypeRegistered(svc);
		return svc;
	}

	void onStart(String folderPath, Service svc) {
		checkTypeRegistered(svc);
	}

	Service onRename(String newServiceName, Service svc) {
		checkTypeRegistered(svc);
		// toJSON returns a copy, so the new name goes only into the copy. The returned Service is
		// a new object, and svc keeps its old name.
		return Service.fromJSONString(Service.toJSON(svc).put(Service.KEY_NAME, newServiceName).toString());
	}

	void onRemove(String folderName, Service svc) {
	}

	void beforeStart(String folderPath, Service svc) {
		checkTypeRegistered(svc);
	}

	void beforeStop(String folderPath, Service svc) {
	}

	void onStop(String folderPath, Service svc) {
	}

	/**
	 * Checks that the server's type registry holds a service type.
	 */
	void test() throws Exception {
		// Asks the server-wide type manager, not a provider's, and the error message carries an
		// empty type name.
		if (!TypeManager.getTypeManager().hasServiceTypes())
			throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params("").message());
	}
}
