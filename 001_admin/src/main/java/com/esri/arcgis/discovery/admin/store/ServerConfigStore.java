/*
 * Narrows the file store's type check: besides having the FILESYSTEM type, a connection that names
 * a persistence class must name FSConfigPersistence.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

/**
 * The config store the server hands out. It keeps its documents with the persistence class the connection names;
 * the one there is keeps them on the file system.
 */
public class ServerConfigStore extends FSConfigStore {

	@Override
	protected void checkType(ConfigStoreConnection connection) throws Exception {
		super.checkType(connection);
		String persistenceClass = connection.getConfigStoreClass();
		// A null class name passes. Any other name fails with INVALID_CONFIG_STORE_TYPE, which
		// also stops validate, connect and createSite, because they all run checkType.
		if (persistenceClass != null && !persistenceClass.equals(FSConfigPersistence.class.getName())) {
			throw new AdminException(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(persistenceClass, FSConfigPersistence.class.getName()));
		}
	}
}
