/*
 * Log codes for the node agent and its plug-ins. The constant name is the logged text, so renaming
 * a constant changes the log output.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log codes of the node agent and its plug-ins. The logged text is the code's name, followed by its
 * parameters (see LogCode).
 */
public enum NodeAgentLogCode implements LogCode {

	APP_SERVER_FAILED,
	ERROR_IN_SYNCHRONIZING,
	FILE_HANDLES_USED,
	MACHINE_DISCONNECTED,
	MACHINE_NAME_CHANGED,
	PLUGIN_FAILED,
	SITE_NOT_READY,
	TOO_MANY_OPEN_FILES,
	VERIFY_MACHINE_REGISTER_OBSERVER;
}
