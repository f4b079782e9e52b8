/* Stand-in for the native engine's document version interface (the engine is not here). */
package com.esri.arcgis.system;

import java.io.IOException;

public interface IDocumentVersion {
	void setDocumentVersion(int version) throws IOException;
}
