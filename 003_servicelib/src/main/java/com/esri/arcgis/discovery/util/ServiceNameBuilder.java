/*
 * Builds three spellings of a service name from its folder, name and type. All three share the
 * folder prefix, so a service in the root folder gets no leading slash.
 */
package com.esri.arcgis.discovery.util;

/**
 * Names of a service built from its folder, name and type. A null, empty or "/" folder is the root folder and is left
 * out.
 */
public class ServiceNameBuilder {
	private static String folderPrefix(String folder) {
		// With folder a, name b and type c, the names are a/b.c and the lookup name is a/b/c. With
		// folder "/" the full name is b.c.
		return folder == null || folder.isEmpty() || folder.equals("/") ? "" : folder + "/";
	}

	/** The fully qualified name <code>[folder/]name.type</code>, the key a service is known by. */
	public static String buildFQServiceName(String folder, String name, String type) {
		return folderPrefix(folder) + name + "." + type;
	}

	/** The classic name <code>[folder/]name[.type]</code>, the type left out when it is null. */
	public static String buildClassicFQServiceName(String folder, String name, String type) {
		return folderPrefix(folder) + name + (type == null ? "" : "." + type);
	}

	/** The name a service is looked up by, as in its URL: <code>[folder/]name/type</code>. */
	public static String getServiceLookupName(String folder, String name, String type) {
		return folderPrefix(folder) + name + "/" + type;
	}
}
