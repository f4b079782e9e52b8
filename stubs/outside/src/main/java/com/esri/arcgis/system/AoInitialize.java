/* Stand-in for the native engine's licence initialisation: it always refuses, so the licence stays in force. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

public class AoInitialize {
	public int initialize(int productCode) throws IOException {
		throw new AutomationException(productCode, "licence refused: no licence server in this stand-in");
	}
}
