/*
 * Serializable request with a raw byte body, kept as passed without copying, so later changes by
 * the caller show through getBinaryRequest.
 */
package com.esri.arcgis.discovery;

/**
 * A request whose body is a binary message.
 */
public class BinaryRequest extends Request {
	private static final long serialVersionUID = 1L;
	private final byte[] binaryRequest;

	public BinaryRequest(byte[] binaryRequest) {
		this.binaryRequest = binaryRequest;
	}

	public byte[] getBinaryRequest() {
		return binaryRequest;
	}
}
