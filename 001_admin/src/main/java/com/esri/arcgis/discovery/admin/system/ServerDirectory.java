/*
 * Immutable server directory record read from JSON, plus a helper that rewrites property values
 * pointing into any of the site's directories. The helper reads the SiteManager singleton's config
 * store, so before the site is ready it returns an unchanged copy.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A folder the site's services use (cache, output, jobs, ...), with the URL path under which it is published.
 */
public class ServerDirectory {

	private static final String KEY_NAME = "name";
	private static final String KEY_TYPE = "directoryType";
	private static final String KEY_PATH = "physicalPath";
	private static final String KEY_VIRTUAL_PATH = "virtualPath";

	private final String name;
	private final ServerDirectoryType type;
	private final String directoryPath;
	private final String virtualPath;

	private ServerDirectory(String name, ServerDirectoryType type, String directoryPath, String virtualPath) {
		this.name = name;
		this.type = type;
		this.directoryPath = directoryPath;
		this.virtualPath = virtualPath;
	}

	public ServerDirectoryType getType() {
		return type;
	}

	public String getDirectoryPath() {
		return directoryPath;
	}

	public String getVirtualPath() {
		return virtualPath;
	}

	/**
	 * @return a copy of the properties in which each value that lies in one of the site's server directories
	 *         names the directory as "${name}" instead of its physical path, so that it holds on another machine
	 */
	public static JSONObject externalizeServerDirPaths(JSONObject properties) {
		// Copies by going through a string, so the puts below never modify the caller's object.
		JSONObject result = new JSONObject(properties.toString());
		SiteManager site = SiteManager.getInstance();
		if (!site.isSiteReady()) {
			return result;
		}
		ServerDirectory[] dirs = site.getConfigStore().getAllServerDirectories();
		for (String key : result.keySet()) {
			Object value = result.get(key);
			if (!(value instanceof String)) {
				continue;
			}
			for (ServerDirectory dir : dirs) {
				String path = dir.directoryPath;
				// Directories are tried in the config store's order and the first prefix match
				// wins; null or empty paths are skipped, since an empty prefix would match every
				// string.
				if (path != null && !path.isEmpty() && ((String) value).startsWith(path)) {
					// Example: with path /data/cache and name cacheDir, /data/cache/map1 becomes
					// ${cacheDir}/map1.
					result.put(key, "${" + dir.name + "}" + ((String) value).substring(path.length()));
					break;
				}
			}
		}
		return result;
	}

	public static ServerDirectory fromJSONString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// Name, type and physical path are read with getString, while virtual path is optional and
		// null when missing; an unknown type name makes valueOf throw IllegalArgumentException.
		return new ServerDirectory(json.getString(KEY_NAME), ServerDirectoryType.valueOf(json.getString(KEY_TYPE)),
				json.getString(KEY_PATH), json.optString(KEY_VIRTUAL_PATH, null));
	}
}
