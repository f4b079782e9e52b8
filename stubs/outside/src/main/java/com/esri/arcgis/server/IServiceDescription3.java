/* Stand-in for the native engine's service description interface (the engine is not here). */
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServiceDescription3 {
	void setName(String name) throws IOException;

	void setType(String type) throws IOException;

	void setDescription(String description) throws IOException;

	void setCapabilities(String capabilities) throws IOException;

	void setURL(String url) throws IOException;

	void setParentType(String parentType) throws IOException;
}
