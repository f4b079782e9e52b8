/*
 * Tells cloud job stores apart from folder paths by the form of the jobs directory string.
 */
package com.esri.arcgis.discovery.util.gp;

import java.util.regex.Pattern;

/**
 * Helpers for GP job stores.
 */
public class JobStoreUtil {
	private static final Pattern URI_WITH_SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+://.*");

	/**
	 * A jobs directory is a cloud store when it is a URI with a scheme other than file (a local or shared folder
	 * path is not).
	 */
	public static boolean isCloudJobDirectory(String jobsDirectory) {
		return jobsDirectory != null && URI_WITH_SCHEME.matcher(jobsDirectory).matches()
				&& !jobsDirectory.regionMatches(true, 0, "file:", 0, 5);
	}
}
