/*
 * Plug-in message constants whose text is built from the constant's own name.
 */
package com.esri.arcgis.discovery.nodeagent;

import java.util.Arrays;

/**
 * Messages of the node agent's plug-ins. The text of a message is its name, followed by its
 * parameters when it has any.
 */
public enum NodeAgentMessages {

	VMRO_DISCONNECTING_FROM_SITE,
	VMRO_UNABLE_TO_GET_MACHINE_INFO_FROM_CONFIG_STORE_RETRYING,
	VMRO_UNABLE_TO_GET_MACHINE_NAME_FROM_MACHINE_CONFIG_RETRYING,
	VMRO_UNABLE_TO_VERIFY_CURRENT_MACHINE_INFO_AFTER_RETRIES,
	VMRO_VERIFIED_MACHINE_INFO;

	public String message() {
		return name();
	}

	public String getMessage(Object[] params) {
		// Null or empty params give the bare name. Otherwise the result is the name, a space and
		// Arrays.toString of the params: VMRO_VERIFIED_MACHINE_INFO with {"m1", 3} gives
		// "VMRO_VERIFIED_MACHINE_INFO [m1, 3]".
		return params == null || params.length == 0 ? name() : name() + " " + Arrays.toString(params);
	}
}
