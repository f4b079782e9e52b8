/* Stand-in for the native engine's service description array interface (the engine is not here). */
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServiceDescriptionArray {
	void add(IServiceDescription3 description) throws IOException;
}
