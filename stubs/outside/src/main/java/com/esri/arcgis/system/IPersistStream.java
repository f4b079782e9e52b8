/* Stand-in for the native engine's persist-stream interface (the engine is not here). */
package com.esri.arcgis.system;

import java.io.IOException;

public interface IPersistStream {
	void load(IStream stream) throws IOException;

	void save(IStream stream, int clearDirty) throws IOException;
}
