/*
 * Enum of security log codes with no constants; the lone semicolon ends the empty constant list.
 */
package com.esri.arcgis.discovery.security.resource;

import com.esri.arcgis.discovery.logging.LogCode;

/** Log codes of the security module. */
public enum SecurityLogCode implements LogCode {
	;

	public static int d = 0;
}
