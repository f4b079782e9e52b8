/* Stand-in for the native engine's memory blob stream interface (the engine is not here). */
package com.esri.arcgis.system;

import java.io.IOException;

public interface IMemoryBlobStream2 {
	void importFromMemory(byte[] data, int size) throws IOException;

	void getMemory(byte[] data, int[] size) throws IOException;
}
