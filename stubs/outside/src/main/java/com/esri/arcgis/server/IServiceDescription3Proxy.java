/* Stand-in for the native engine's service description object: it only holds the values set. */
package com.esri.arcgis.server;

public class IServiceDescription3Proxy implements IServiceDescription3 {
	private String name;
	private String type;
	private String description;
	private String capabilities;
	private String url;
	private String parentType;

	public IServiceDescription3Proxy(String classId, String host, Object authentication) {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setParentType(String parentType) {
		this.parentType = parentType;
	}
}
