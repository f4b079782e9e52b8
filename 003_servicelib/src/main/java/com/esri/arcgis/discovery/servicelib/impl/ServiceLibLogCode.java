/*
 * These codes rely on LogCode's defaults, so the logged text is the constant name; renaming a
 * constant changes what appears in the logs.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log codes of the service library; the logged text is the constant's name and its parameters.
 */
public enum ServiceLibLogCode implements LogCode {
	SOC_IS_INITIALIZED,
	SOC_NAME_ALREADY_SET,
	CONTEXT_DISABLED,
	SO_INSTANCE_DEBUG_INFO,
	SO_INSTANCE_RESUMING,
	INTERFACE_NOT_IMPL,
	SO_INSTANCE_NOT_ACTIVATED,
	TYPE_FILE_LOAD_FAILED,
	TYPE_FILE_UNKNOWN_ROOT;
}
