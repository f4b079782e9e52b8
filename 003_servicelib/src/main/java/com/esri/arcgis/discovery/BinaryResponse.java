/*
 * Response holding a byte array body, stored as passed without copying.
 */
package com.esri.arcgis.discovery;

/**
 * The binary message answering a {@link BinaryRequest}.
 */
public class BinaryResponse extends Response {
	private static final long serialVersionUID = 1L;
	private final byte[] binaryResponse;

	public BinaryResponse(byte[] binaryResponse) {
		this.binaryResponse = binaryResponse;
	}
}
