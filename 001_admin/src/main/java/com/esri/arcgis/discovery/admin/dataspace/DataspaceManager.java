package com.esri.arcgis.discovery.admin.dataspace;

/**
 * Holds the site's dataspace: the data items registered with the site.
 */
public class DataspaceManager {

	private final Dataspace dataspace;

	public DataspaceManager() {
		this(Dataspace.newInstance());
	}

	public DataspaceManager(Dataspace dataspace) {
		this.dataspace = dataspace;
	}

	public Dataspace getDataspace() {
		return dataspace;
	}
}
