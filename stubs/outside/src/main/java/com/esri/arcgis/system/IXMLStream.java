/* Stand-in for the native engine's XML stream interface (the engine is not here). */
package com.esri.arcgis.system;

import java.io.IOException;

public interface IXMLStream {
	void loadFromString(String text) throws IOException;

	String saveToString() throws IOException;
}
