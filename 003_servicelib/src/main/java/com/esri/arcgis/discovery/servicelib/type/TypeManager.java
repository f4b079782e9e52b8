/*
 * Keeps one registry per types folder, cached in a static concurrent map keyed by absolute path,
 * so each folder is read once per process. A registry reads the folder's .xml files in sorted
 * order, parses each according to its root tag and stores the result in maps keyed by lower-cased
 * name. Extension types are grouped under their parent service type. A file that fails to parse or
 * has an unknown root is logged and skipped, so one bad file does not stop the rest from loading.
 */
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.impl.ServiceLibLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * The registry of service types, extension types and providers. It reads every type-registration XML file (one
 * registration per file, its root element a service type, an extension type or a provider) from the types folder;
 * a provider's own types lie in a subfolder named after the provider. Names are matched ignoring case.
 */
public class TypeManager {
    /**
     * Built when the class is first initialised, from the default log and statistics folders.
     */
    private static final Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
	    PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /**
     * computeIfAbsent on this map makes concurrent first requests for one folder share a single
     * registry.
     */
    private static final Map<String, TypeManager> managers = new ConcurrentHashMap<String, TypeManager>();

    /**
     * These maps are filled only during construction and only read afterwards; other threads reach
     * a registry only through the concurrent map above.
     */
    private final Map<String, ServiceTypeInfo> serviceTypes = new HashMap<String, ServiceTypeInfo>();
    private final Map<String, Map<String, ExtensionTypeInfo>> extensionTypes = new HashMap<String, Map<String, ExtensionTypeInfo>>();
    private final Map<String, ProviderInfo> providers = new HashMap<String, ProviderInfo>();

    private TypeManager(File folder) {
	// The filter ignores case, so Map.XML is read too.
	File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".xml"));
	// listFiles returns null when the folder is missing or unreadable; the registry then stays
	// empty.
	if (files == null) {
	    return;
	}
	// Sorting fixes the load order, so when two files register the same name, the file later in
	// sorted order wins.
	Arrays.sort(files);
	for (File file : files) {
	    load(file);
	}
    }

    public static TypeManager getTypeManager() {
	return getTypeManager(null);
    }

    public static TypeManager getTypeManager(String providerName) {
	File folder = new File(PathFinder.getTypesDir(false));
	// A provider name selects its subfolder only when that folder exists; otherwise, e.g. for an
	// unknown provider, the root folder's registry is returned.
	if (providerName != null && !providerName.isEmpty() && new File(folder, providerName).isDirectory()) {
	    folder = new File(folder, providerName);
	}
	// Keyed by absolute path, so relative and absolute forms of one folder share a registry; a
	// registry is not reloaded when files change.
	return managers.computeIfAbsent(folder.getAbsolutePath(), path -> new TypeManager(new File(path)));
    }

    public ServiceTypeInfo getServiceTypeInfo(String serviceType) {
	return this.serviceTypes.get(key(serviceType));
    }

    public boolean hasServiceTypes() {
	return !this.serviceTypes.isEmpty();
    }

    public ExtensionTypeInfo getExtensionTypeInfo(String serviceTypeName, String extensionTypeName) {
	Map<String, ExtensionTypeInfo> extensions = this.extensionTypes.get(key(serviceTypeName));
	return extensions == null ? null : extensions.get(key(extensionTypeName));
    }

    public ProviderInfo getProviderInfo(String providerName) {
	return this.providers.get(key(providerName));
    }

    private void load(File file) {
	try {
	    Element root = XMLUtil.openXMLDocument(file.getPath()).getDocumentElement();
	    String tag = root.getTagName();
	    if (tag.equalsIgnoreCase(ServiceTypeInfo.ROOT_TAG)) {
		ServiceTypeInfo info = new ServiceTypeInfo(root);
		this.serviceTypes.put(key(info.getName()), info);
	    } else if (tag.equalsIgnoreCase(ExtensionTypeInfo.ROOT_TAG)) {
		ExtensionTypeInfo info = new ExtensionTypeInfo(root);
		// Extensions are grouped by the lower-cased parent name, so a lookup needs both the parent
		// name and the extension name.
		this.extensionTypes.computeIfAbsent(key(info.getParentServiceType()),
			k -> new HashMap<String, ExtensionTypeInfo>()).put(key(info.getName()), info);
	    } else if (tag.equalsIgnoreCase(ProviderInfo.ROOT_TAG)) {
		ProviderInfo info = new ProviderInfo(root);
		this.providers.put(key(info.getName()), info);
	    } else {
		// A file with an unknown root element is only warned about and leaves the registry
		// unchanged.
		logger.log(Level.WARNING, ServiceLibLogCode.TYPE_FILE_UNKNOWN_ROOT.params(file.getPath(), tag));
	    }
	} catch (Exception e) {
	    // Any parse failure is logged with its stack trace, and loading goes on with the next
	    // file.
	    logger.log(Level.SEVERE, ServiceLibLogCode.TYPE_FILE_LOAD_FAILED.params(file.getPath()), e);
	}
    }

    private static String key(String name) {
	// Locale.ROOT keeps lower-casing independent of the default locale; under a Turkish locale,
	// for example, "TITLE" would otherwise not become "title".
	return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
