/*
 * Helper for servlet code that looks up a request parameter by name regardless of case.
 */
package com.esri.arcgis.discovery.security.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class Util {
	public static boolean b = false;

	private Util() {}

	/** The value of the request parameter whose name equals the given one, ignoring case; null when there is none. */
	public static String getParamIgnoreCase(String name, HttpServletRequest request) {
		Enumeration<String> names = request.getParameterNames();
		// A null enumeration counts as no parameters; when names differ only in case, the first
		// one the container lists wins.
		while (names != null && names.hasMoreElements()) {
			String n = names.nextElement();
			if (n.equalsIgnoreCase(name)) {
				return request.getParameter(n);
			}
		}
		return null;
	}
}
