/* Stand-in for the native engine's initializer: there is no engine here, so it starts nothing. */
package com.esri.arcgis.system;

public class EngineInitializer {
	public static void initializeServer(int productCode) {
	}
}
