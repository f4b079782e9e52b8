/* Stand-in for the native engine's memory blob stream: it only holds the bytes. */
package com.esri.arcgis.system;

import java.util.Arrays;

public class MemoryBlobStream implements IStream, IMemoryBlobStream2, IDocumentVersion {
	private byte[] data = new byte[0];

	public void importFromMemory(byte[] data, int size) {
		this.data = Arrays.copyOf(data, size);
	}

	// copies into the arrays the caller hands in (the out-parameter form of the engine)
	public void getMemory(byte[] out, int[] size) {
		if (out != null) {
			System.arraycopy(data, 0, out, 0, Math.min(out.length, data.length));
		}
		if (size != null && size.length > 0) {
			size[0] = data.length;
		}
	}

	public void setDocumentVersion(int version) {
	}
}
