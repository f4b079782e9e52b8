/*
 * Holds one shared instance that handles relational catalog services: it clears REST caches of the
 * feature services that depend on a catalog, encrypts or decrypts the flagged connection
 * properties in a service's user properties, builds service full names and cache keys, and finds a
 * catalog's portal item id. The config store is a static field, shared by the instance and the
 * static portal lookup. initialize sets it, and getInstance fills it from SiteManager only when it
 * is still null. Every JSON key and text constant used here is read from lookupStrings, which the
 * static block at the end fills when the class loads.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;

public class ServiceManagerImpl 
{
	/**
	 * Like the next two constants, this is final and gets its one assignment at the end of the
	 * static block, from a local that the block's state machine filled in.
	 */
	private static final String stringConstA;
	private static final String stringConstB;
	private static final String stringConstC;

    /**
     * Built once per instance from the log, etc and stats directories that PathFinder reports;
     * there is only one instance, so this is in effect one logger.
     */
    protected Logger _logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
    		PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	
	/**
	 * Holder-class idiom: the JVM initializes this nested class on the first call to getInstance,
	 * so the single instance is created lazily, and class-initialization rules make that creation
	 * thread-safe.
	 */
	private static class InstanceHolder 
	{			
		private final static ServiceManagerImpl instance = new ServiceManagerImpl();		
	}
	/**
	 * Static, so initialize and getInstance write the same slot that the static
	 * getRelationalCatalogPortalItemID reads. The static block also sets it to null as its last
	 * step when the class loads.
	 */
	private static ConfigStore configStore = null;
	/**
	 * Although this is an instance method, it overwrites the static store and so changes the store
	 * for every caller, including the static portal lookup.
	 */
	public void initialize(ConfigStore configStore)
	{
		this.configStore = configStore;
	}
	private ServiceManagerImpl()
	{
	}
	/**
	 * Call this, or initialize, before getRelationalCatalogPortalItemID; that method reads
	 * configStore directly and would dereference null if neither has run.
	 */
	public static ServiceManagerImpl getInstance() 
	{ 
		// The store is fetched only when it is unset, so a store passed earlier to initialize is
		// kept.
		if( configStore == null )
		{
			configStore = SiteManager.getInstance().getConfigStore();
		}
		return InstanceHolder.instance;
	}		
	/*
	 * <summary>
	 * Clear cache for all dependent feature services of the relational catalog service
	 * </summary>
	 */    
	public void clearCachedDependentFeatureServices(String folderName, Service service) throws Exception
	{
	    // Combine folder and service name the same way dependent services are keyed below, so the
	    // cache key matches the one used when the cache was filled.
	    String fullName = getServiceFullName(folderName, service.getName());
	    String featureServerKey = getServiceCacheKey(fullName, service.getType());
	    // getServiceCacheKey returns null for any type other than feature server or relational
	    // catalog, so other types leave here without logging.
	    if (featureServerKey == null)
	        return;
	    _logger.debug(lookupStrings[14]+featureServerKey);
	    // A feature server also gets a key above, but only relational catalogs have dependents to
	    // clear, so a feature server is only logged.
	    if (service.getType().equals(GISServiceTypes.RelationalCatalogServer.toString()) == false)
	        return;
	    // The dependency lookup expects the type appended to the full name, while the cache key
	    // above was built without it.
	    fullName += "" + service.getType();
	    // Each array element describes one dependent feature service by its folder and service
	    // name, held under lookupStrings[12] and [13].
	    JSONArray arr = SiteManager.getInstance().getServiceManager().getDependentFeatureServices(fullName);
	    for (int i = 0; i < arr.length(); ++i)
	    {
	        JSONObject j = arr.getJSONObject(i);
	        String dependentFolderName = j.getString(lookupStrings[12]);
	        String dependentServiceName = j.getString(lookupStrings[13]);
	        // The cache is cleared twice per dependent: here by plain service name, and below by
	        // the feature-server cache key built from folder plus name. Both kinds of entry are
	        // therefore dropped.
	        RestConfigManager.clearRestCache(dependentFolderName, dependentServiceName, GISServiceTypes.FeatureServer.toString());
	        String tempFullServiceKey = getServiceFullName(dependentFolderName, dependentServiceName);
	        String tempDepdentFeatureServerKey = getServiceCacheKey(tempFullServiceKey, GISServiceTypes.FeatureServer.toString());
	        RestConfigManager.clearRestCache(dependentFolderName, tempDepdentFeatureServerKey, GISServiceTypes.FeatureServer.toString());
	    }
	}
	/*
	 * <summary>
	 * Encrypts the password and the sensitive connection properties found in the
	 * user properties of the service.
	 * </summary>
	 */    
	public void encryptRelationalCatalogServiceUserProperties(Service service) throws JSONException, AdminException
	{
	    JSONObject json = service.getJsonProperties();
	    // Encrypt only when service properties are present.
	    if (json == null)
	        return;
	    // User properties are held under lookupStrings[0]; the array at lookupStrings[6] inside
	    // them holds the entries that may need encryption.
	    JSONObject userPropsJson = json.getJSONObject(lookupStrings[0]);
	    if (userPropsJson != null)
	    {
	        // load the type info to get the sensitive data type properties
	        RelationalDatastoreType rdstType = SiteManager.getInstance().getRelationalDatastoreTypeManager().getRegisteredRelationalDatastoreType(userPropsJson.getString(lookupStrings[5]));
	        // With no registered datastore type nothing is encrypted, not even entries that match
	        // lookupStrings[2] in the first branch below. The JSON objects held by the service are
	        // changed in place, so the method returns nothing.
	        if (rdstType == null)
	            return;
	        JSONArray jsonArray = userPropsJson.getJSONArray(lookupStrings[6]);
	        // iterate through each element and encrypt the sensitive data
	        for (int i = 0; i < jsonArray.length(); i++)
	        {
	            JSONObject auth = ((JSONObject)jsonArray.get(i));
	            // An entry whose lookupStrings[8] field equals lookupStrings[2] always has its
	            // lookupStrings[7] value encrypted into lookupStrings[3]. Any other entry is
	            // encrypted, from lookupStrings[9] into lookupStrings[4], only when the datastore
	            // type flags the field name held at lookupStrings[1].
	            if (auth.getString(lookupStrings[8]).equals(lookupStrings[2]))
	                auth.put(lookupStrings[3], KeyUtil.encryptKey(auth.getString(lookupStrings[7]), true));
	            else if (rdstType.isPropertyEncrypted(auth.getString(lookupStrings[1])) == true)
	                auth.put(lookupStrings[4], KeyUtil.encryptKey(auth.getString(lookupStrings[9]), true));
	        }
	    }
	}
	/**
	 * Works on a parsed copy of the given JSON text and returns it re-serialized; unlike the
	 * encrypt method, it takes a string rather than a Service.
	 */
	public String decryptRelationalCatalogServiceUserProperties(String configJson) throws Exception
	{
	    JSONObject json = new JSONObject(configJson);
	    _logger.debug(lookupStrings[25] + json.getString(lookupStrings[23]));
	    JSONObject serviceProps = json.getJSONObject(lookupStrings[24]);
	    if (serviceProps != null)
	    {
	    	JSONObject userProps = serviceProps.getJSONObject(lookupStrings[22]);
	        if (userProps != null)
	        {
	            // load the type info to get the sensitive data type properties
	            RelationalDatastoreType rdstType = SiteManager.getInstance().getRelationalDatastoreTypeManager().getRegisteredRelationalDatastoreType(userProps.getString(lookupStrings[19]));
	            JSONArray jsonArray = userProps.getJSONArray(lookupStrings[29]);
	            if (jsonArray != null)
	            {
	                for (int i = 0; i < jsonArray.length(); i++)
	                {
	                    JSONObject auth = ((JSONObject)jsonArray.get(i));
	                    // The result of KeyUtil.decryptKey on the lookupStrings[28] value is
	                    // written to lookupStrings[21], replacing any value already held under
	                    // that key.
	                    if (auth.getString(lookupStrings[26]).equals(lookupStrings[20]) || (rdstType != null && rdstType.isPropertyEncrypted(auth.getString(lookupStrings[27])) == true))
	                        auth.put(lookupStrings[21], KeyUtil.decryptKey(auth.getString(lookupStrings[28])));
	                }
	            }
	        }
	    }
	    // If the service or user properties are absent, the parsed JSON is re-serialized without
	    // changes.
	    return json.toString();
	}
	/**
	 * Callers build names with this method both when they clear caches and when they look up
	 * dependents, so the separator must stay consistent with getRelationalCatalogPortalItemID,
	 * which splits names on the same literal.
	 */
	public String getServiceFullName(String folderName, String serviceName)
	{
	    String serviceFullName = serviceName;
	    // A null or zero-length folder yields the bare service name; for example, folder null with
	    // service "Roads" returns "Roads".
	    if (folderName != null && folderName.length() != 0 && !folderName.equalsIgnoreCase(""))
	    {
	        serviceFullName = folderName + "" + serviceName;
	    }

	    return serviceFullName;
	}

	/**
	 * Throws NullPointerException if serviceType is null, because equals is called on it.
	 */
	public String getServiceCacheKey(String serviceName, String serviceType)
	{
	    String cacheKey = null;

	    if (serviceType.equals(GISServiceTypes.FeatureServer.toString()))
	    {
	        cacheKey = lookupStrings[10] + serviceName;
	    }
	    else if (serviceType.equals(GISServiceTypes.RelationalCatalogServer.toString()))
	    {
	        cacheKey = lookupStrings[11] + serviceName;
	    }

	    // Null means the type is not cached here; clearCachedDependentFeatureServices returns
	    // early on that.
	    return cacheKey;
	}
	
	/**
	 * Uses opt lookups, so a null argument, or a missing nested object at either level, makes the
	 * method return null rather than throw.
	 */
	public static String getRelationalTypeId(JSONObject serviceJson) throws JSONException
    {
        String typeId = null;
        if (serviceJson != null)
        {
                JSONObject nestedJson = serviceJson.optJSONObject(lookupStrings[32]);
                if (nestedJson != null)
                {
                    JSONObject typeJson = nestedJson.optJSONObject(lookupStrings[31]);
                    if (typeJson != null)
                    {
                        typeId = typeJson.optString(lookupStrings[30]);
                    }
                }
         }
        return typeId;

    }
	    /*
     * <summary>
     * get portal item id for the specified relational catalog service. 
     * </summary>
     * <param name="sourceCatalog">relational catalog name</param>
     * <returns>Returns portal item id</returns>
     */    
    public static String getRelationalCatalogPortalItemID(String sourceCatalog) throws AdminException
    {
        // The catalog name carries folder, service name and type, and is split from the right: the
        // type comes first, then the service name, and the rest is the folder.
        String folderName;
        String serviceName;
        String serviceType;

        // A null sourceCatalog throws NullPointerException here; an empty one returns null at the
        // end.
        if ((sourceCatalog.isEmpty() == false))
        {
            // split the catalog name into folder name, service name and service type
            int lastIndex = sourceCatalog.lastIndexOf("");
            // A separator at position 0 (or none found) leaves nothing before the type, so the
            // name is not split.
            if (lastIndex > 0)
            {
                serviceType = sourceCatalog.substring(lastIndex + 1);
                if (serviceType.equals(GISServiceTypes.RelationalCatalogServer.toString()))
                {
                    // After the type is removed, the remaining text is split again at its last
                    // separator. If no separator were found, lastIndexOf would give -1 and
                    // substring(0, -1) would throw StringIndexOutOfBoundsException.
                    sourceCatalog = sourceCatalog.substring(0, lastIndex);
                    lastIndex = sourceCatalog.lastIndexOf("");
                    folderName = sourceCatalog.substring(0, lastIndex);
                    serviceName = sourceCatalog.substring(lastIndex + 1);
                    // Reads the static configStore, so getInstance or initialize must have run
                    // after class loading.
                    Service service = configStore.getService(folderName, serviceName, serviceType);
                    if (service != null)
                    {
                        // look up the portal item properties of the service
                        PortalProperties properties = service.getPortalProperties();
                        if (properties != null)
                        {
                            // Portal item entries are read from the array under lookupStrings[17];
                            // each entry's type is under lookupStrings[18] and its id under
                            // lookupStrings[16].
                            JSONArray arr = properties.optJSONArray(lookupStrings[17]);
                            if (arr != null)
                            {
                                for (int i = 0; i < arr.length(); i++)
                                {
                                    JSONObject item = arr.getJSONObject(i);
                                    String type = item.optString(lookupStrings[18]);
                                    // The first item whose type is either the relational catalog
                                    // type or lookupStrings[15] wins; later matches are ignored.
                                    if (type != null && (type.equals(GISServiceTypes.RelationalCatalogServer.toString()) || type.equals(lookupStrings[15])))
                                    {
                                    	// return catalog item id.
                                        return item.optString(lookupStrings[16]);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        // Reached for an empty name, a non-catalog type, a missing service or portal properties,
        // or no matching item.
        return null;
     }
    /**
     * Static initializers run in textual order, so this array and configStore exist before the
     * static block below writes to them.
     */
    private static final String[] lookupStrings = new String[33];
    // decodes the obfuscated lookup strings
    static
    {
        // strArray is reset to this same array in every case, so all stores land in lookupStrings.
        String[] strArray = lookupStrings;
        int index = 0;
        String currentStr = "";
        // The state j picks which case receives each produced string. It runs 32, 33, 34, then -1
        // (default), then 0 through 31, for 36 passes in all.
        int j = 32;
        String decodedA = null;
        String decodedB = null;
        String decodedC = null;
        decoding:
        while(true)
        {
            // The case is chosen by the j saved before the pass, because the switch reassigns j
            // for the next pass.
            int seed = j;
            char[] chars = currentStr.toCharArray();
            int currentLength = chars.length;
            int k = 0;
            if (currentLength > 0) do
            {
                int xorVal;
                // Each character is XORed with one of five values, chosen by its position modulo
                // 5, so the same five values repeat along the string.
                switch (k % 5)
                {
                    case 0:
                        xorVal = 32;
                        break;
                    case 1:
                        xorVal = 95;
                        break;
                    case 2:
                        xorVal = 96;
                        break;
                    case 3:
                        xorVal = 69;
                        break;
                    default:
                        xorVal = 31;
                }
                chars[k] = (char)(chars[k] ^ xorVal);
                ++k;
            }
            while (k < currentLength);
            // The result is interned, so equal strings share one instance.
            currentStr = new String(chars).intern();
            // Apart from cases 32 to 34, each case stores the string at index and advances index
            // and j by one. Case s fills slot s + 1, after the default case has filled slot 0.
            switch (seed)
            {
                case 0:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 2;
                    currentStr = "";
                    j = 1;
                    break;
                case 1:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 3;
                    currentStr = "";
                    j = 2;
                    break;
                case 2:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 4;
                    currentStr = "";
                    j = 3;
                    break;
                case 3:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 5;
                    currentStr = "";
                    j = 4;
                    break;
                case 4:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 6;
                    currentStr = "";
                    j = 5;
                    break;
                case 5:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 7;
                    currentStr = "";
                    j = 6;
                    break;
                case 6:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 8;
                    currentStr = "";
                    j = 7;
                    break;
                case 7:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 9;
                    currentStr = "";
                    j = 8;
                    break;
                case 8:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 10;
                    currentStr = "";
                    j = 9;
                    break;
                case 9:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 11;
                    currentStr = "";
                    j = 10;
                    break;
                case 10:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 12;
                    currentStr = "";
                    j = 11;
                    break;
                case 11:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 13;
                    currentStr = "";
                    j = 12;
                    break;
                case 12:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 14;
                    currentStr = "";
                    j = 13;
                    break;
                case 13:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 15;
                    currentStr = "";
                    j = 14;
                    break;
                case 14:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 16;
                    currentStr = "";
                    j = 15;
                    break;
                case 15:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 17;
                    currentStr = "";
                    j = 16;
                    break;
                case 16:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 18;
                    currentStr = "";
                    j = 17;
                    break;
                case 17:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 19;
                    currentStr = "";
                    j = 18;
                    break;
                case 18:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 20;
                    currentStr = "";
                    j = 19;
                    break;
                case 19:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 21;
                    currentStr = "";
                    j = 20;
                    break;
                case 20:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 22;
                    currentStr = "";
                    j = 21;
                    break;
                case 21:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 23;
                    currentStr = "";
                    j = 22;
                    break;
                case 22:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 24;
                    currentStr = "";
                    j = 23;
                    break;
                case 23:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 25;
                    currentStr = "";
                    j = 24;
                    break;
                case 24:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 26;
                    currentStr = "";
                    j = 25;
                    break;
                case 25:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 27;
                    currentStr = "";
                    j = 26;
                    break;
                case 26:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 28;
                    currentStr = "";
                    j = 27;
                    break;
                case 27:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 29;
                    currentStr = "";
                    j = 28;
                    break;
                case 28:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 30;
                    currentStr = "";
                    j = 29;
                    break;
                case 29:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 31;
                    currentStr = "";
                    j = 30;
                    break;
                case 30:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 32;
                    currentStr = "";
                    j = 31;
                    break;
                // Fills slot 32, the last of the 33 slots, then sets configStore to null and
                // leaves the labelled loop.
                case 31:
                    strArray[index] = currentStr;
                    configStore = null;
                    break decoding;
                // Cases 32 to 34 fill the locals that become stringConstC, stringConstA and
                // stringConstB, in that order, and leave index at 0.
                case 32:
                    decodedC = currentStr;
                    currentStr = "";
                    j = 33;
                    break;
                case 33:
                    decodedA = currentStr;
                    currentStr = "";
                    j = 34;
                    break;
                case 34:
                    decodedB = currentStr;
                    currentStr = "";
                    j = -1;
                    break;
                // Reached once, when j is -1 after case 34; it fills slot 0 and starts the run of
                // cases 0 to 31.
                default:
                    strArray[index] = currentStr;
                    strArray = lookupStrings;
                    index = 1;
                    currentStr = "";
                    j = 0;
            }
        }
        // Assigned only after the loop, because Java requires each static final field to be
        // definitely assigned exactly once in the initializer.
        stringConstA = decodedA;
        stringConstB = decodedB;
        stringConstC = decodedC;
    }
}
