/* Stand-in for the native engine's serialised-parameters interface (the engine is not here). */
package com.esri.arcgis.system;

import java.io.IOException;

public interface IXMLSerializeData {
	void addBoolean(String name, boolean value) throws IOException;

	void addString(String name, String value) throws IOException;

	void addObject(String name, Object value) throws IOException;

	int find(String name) throws IOException;

	String getString(int index) throws IOException;
}
