/* Stand-in for the native engine's automation exception (the engine is not here). */
package com.esri.arcgis.interop;

import java.io.IOException;

/**
 * An IOException that carries a numeric code.
 */
public class AutomationException extends IOException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public AutomationException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
