/*
 * Cuts a URL at its first '?'. A fragment after that point is removed too, while one before it
 * stays.
 */
package com.esri.arcgis.discovery.util;

public class URLUtil {
	/** The URL without its query string (everything from the first '?'). */
	public static String getUrlWithoutQueryParameters(String url) {
		if (url == null) {
			return null;
		}
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q);
	}
}
