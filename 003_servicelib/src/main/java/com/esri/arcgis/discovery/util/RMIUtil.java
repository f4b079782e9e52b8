/*
 * Builds the file URL of the security policy file, preferring an explicit etc folder over the home
 * folder's etc subfolder.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.net.MalformedURLException;

public class RMIUtil {
	private static final String SERVICE_HOST_POLICY_FILE = "service-host.policy";

	/** The URL of the security policy file the service host processes run with; it lies in the etc folder. */
	public static String getArcSOCSecurityPolicyFileURL(String homeDir, String etcDir) throws MalformedURLException {
		File etc = etcDir != null ? new File(etcDir) : new File(homeDir, "etc");
		// toURI yields an absolute file: URL. The policy file need not exist for the URL to be
		// built.
		return new File(etc, SERVICE_HOST_POLICY_FILE).toURI().toURL().toString();
	}
}
