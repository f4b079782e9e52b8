/* Stand-in for the native engine's string array interface (the engine is not here). */
package com.esri.arcgis.system;

import java.io.IOException;

public interface IStringArray {
	void add(String value) throws IOException;
}
