/* Stand-in for the native engine's service description object: it keeps nothing (nothing here reads it back). */
package com.esri.arcgis.server;

public class IServiceDescription3Proxy implements IServiceDescription3 {
	public IServiceDescription3Proxy(String classId, String host, Object authentication) {
	}

	public void setName(String name) {
	}

	public void setType(String type) {
	}

	public void setDescription(String description) {
	}

	public void setCapabilities(String capabilities) {
	}

	public void setURL(String url) {
	}

	public void setParentType(String parentType) {
	}
}
