package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.PropertyInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Extension is the representation of an extension assigned to a Service object.
 */
public class Extension 
{
	// --- Constants -----------------------------------------------------------	
	private static final String [] lookupKeys;
	public static final String EXTENSION = "";
	public static final String TYPE_NAME = "";	
	public static final String PROPERTIES = "";
	public static final String INFO = "";
	public static final String ENABLED = "";
	public static final String CAPABILITIES = "";

	// Decodes the obfuscated lookup keys.
	static {
		String[] encoded = {"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", ""};
		lookupKeys = new String[encoded.length];
		for (int k=0; k<encoded.length; k++) {
			char[] data = encoded[k].toCharArray();
			for (int i=0; i<data.length; i++) {
				char c = data[i];
				switch (i%5) {
				case 0: c ^= 108; break;
				case 1: c ^= 46; break;
				case 2: c ^= 33; break;
				case 3: c ^= 112; break;
				default: c ^= 60; break;
				}
				data[i] = c;
			}
			lookupKeys[k] = new String(data).intern();
		}
	}

	// --- Fields --------------------------------------------------------------
	protected String type = null;
	protected String serviceType = null;
	protected boolean bEnabled = false;
	protected String capabilities = null;
	private long maxUploadFileSize = 0;
	private String allowedUploadFileTypes = "";
	
	private Map<String,String> extensionProperties = new HashMap<String,String>();
	private Map<String,String> infoStrings = new HashMap<String,String>();

	/**
	 * Constructs a <code>Extension</code> from the configuration defined in the 
	 * Service Type. It initializes the extension properties with the property 
	 * information defined in the service type.
	 * 
	 * @param serviceType the name of a registered Service Type
	 * @param extensionType the name of a registered Extension Type
	 * @throws Exception if failed to create a <code>Extension</code> from the 
	 * configuration defined in the Service Type
	 */
	public Extension(String serviceType, String extensionType) throws Exception {
		try {
			this.serviceType = serviceType;
			TypeManager typeManager = TypeManager.getTypeManager();
			ServiceTypeInfo stp = 
				typeManager.getServiceTypeInfo(serviceType);
			if (stp == null)
				throw new Exception(
						AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(
								serviceType).message());

			ExtensionTypeInfo typeProperties = 
				typeManager.getExtensionTypeInfo(stp.getName(), 
												 extensionType);
			if (typeProperties == null)
				throw new Exception(
						AgsadminLogCode.SERVICE_EXT_TYPE_NOT_REGISTERED.params(
								extensionType, serviceType).message());
			initFromTypeInfo(typeProperties);
		} catch (Exception e) {
			throw new Exception(
					AgsadminLogCode.SERVICE_EXT_CREATE_FAIL.message(), e);
		}
	}
	
	/**
	 * Constructs a <code>Extension</code> from an ExtensionTypeInfo object.
	 * @param extProps a ExtensionTypeInfo object
	 */
	public Extension(ExtensionTypeInfo extProps) {
		initFromTypeInfo(extProps);
	}
	
	private void initFromTypeInfo(ExtensionTypeInfo extProps) {
		
		Map<String,PropertyInfo> props = extProps.getAllObjectProperties();
		if (! props.isEmpty())
			for (PropertyInfo prop : props.values())
				this.extensionProperties.put(prop.name, prop.defaultValue == null ? "" : prop.defaultValue);
		this.type = extProps.getName();
		this.serviceType = extProps.getParentServiceType();
		this.capabilities = extProps.getInfoProperty(lookupKeys[19]);
	}
	
	/**
	 * Constructs a <code>Extension</code> from a given JSONObject.
	 * @param serviceType the service type of this Extension
	 * @param jsonObj a JSONObject
	 * @throws AdminException if failed to create a new Extension
	 */
	public Extension(String serviceType, JSONObject jsonObj) throws AdminException {
		Args.checkForNull(jsonObj);
		Args.checkForNull(serviceType);
		
		if (jsonObj.isNull(lookupKeys[7]))
			throw new AdminException(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(lookupKeys[1], lookupKeys[6]).message());
		type = jsonObj.getString(lookupKeys[9]);
		this.serviceType = serviceType;
		bEnabled = jsonObj.optBoolean(lookupKeys[3]);
		capabilities = jsonObj.optString(lookupKeys[2]);
		
		if (jsonObj.has(lookupKeys[4]))
			maxUploadFileSize = jsonObj.getLong(lookupKeys[5]);
		
		
		if (jsonObj.has(lookupKeys[8]))
			allowedUploadFileTypes = jsonObj.getString(lookupKeys[0]);
		
		JSONObject jsonPropObj = jsonObj.optJSONObject(lookupKeys[10]);
		if ((jsonPropObj != null))
			for (Iterator<?> itr=jsonPropObj.keys(); itr.hasNext(); ) {
				String name = (String)itr.next();
				String value = jsonPropObj.getString(name);
				extensionProperties.put(name, value);
			}
	}
	
	/**
	 * Returns the specified maximum size for files clients can upload to the Service.
	 * A value of 0 means the extension type's setting applies.
	 * 
	 * @return the specified maximum size for files clients can upload to the Service
	 */
	public long getMaxUploadFileSize() {
		return maxUploadFileSize;
	}
	
	/**
	 * Returns the computed maximum size for files clients can upload to the Service.
	 * If no size was specified on this extension, the extension type's setting 
	 * is returned.
	 * 
	 * @param providerName the provider name used to look up the type manager
	 * @return the computed maximum size for files clients can upload to the Service
	 */
	public long getComputedMaxUploadFileSize(String providerName) {
		if (maxUploadFileSize == 0) {
			TypeInfo extTypeInfo = 
				TypeManager.getTypeManager(providerName).getExtensionTypeInfo(serviceType, type);
			return extTypeInfo.getMaxUploadFileSize();
		} else {
			return maxUploadFileSize;
		}
	}

	/**
	 * Sets the list of allowed upload file extensions.
	 * 
	 * @param allowedUploadFileTypes list of allowed upload file extensions 
	 */
	public void setAllowedUploadFileTypes(String allowedUploadFileTypes) {
		this.allowedUploadFileTypes = allowedUploadFileTypes;
	}
	
	/**
	 * Returns the computed list of allowed upload file extensions.
	 * 
	 * @return the computed list of allowed upload file extensions
	 */
	public String getComputedAllowedUploadFileTypes(String providerName) {
		if ((allowedUploadFileTypes == null) || (allowedUploadFileTypes.equals(""))) {
			TypeInfo extTypeInfo = 
				TypeManager.getTypeManager(providerName).getExtensionTypeInfo(serviceType, type);
			return extTypeInfo.getAllowedUploadFileTypes();
		} else {
			return allowedUploadFileTypes;
		}
	}
	
	/**
	 * Returns the list of allowed upload file extensions.
	 * 
	 * @return the list of allowed upload file extensions
	 */
	public String getAllowedUploadFileTypes() {
		return allowedUploadFileTypes;
	}
	
	/**
	 * Returns the type name of this Extension.
	 * @return the type name of this Extension.
	 */
	public String getType() {
		return type;
	}
	/**
	 * Sets the type name of this Extension.
	 * @param type the type name of this Extension
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Returns <code>true</code> if this Extension is enabled.
	 * @return <code>true</code> if this Extension is enabled
	 */
	public boolean isEnabled() {
		return bEnabled;
	}
	/**
	 * Enables this Extension if <code>true</code> is passed in.
	 * Disables this Extension if <code>false</code> is passed in.
	 * @param enabled a boolean value to enable/disable this Extension
	 */
	public void setEnabled(boolean enabled) {
		bEnabled = enabled;
	}
	/**
	 * Returns a comma separated list of text values representing the capabilities 
	 * of the Extension.
	 * @return a comma separated list of text values representing the capabilities 
	 * of the Extension
	 */
	public String getCapabilities() {
		return capabilities;
	}
	/**
	 * Sets a comma separated list of text values representing the capabilities 
	 * of the Extension.
	 * @param capabilities a comma separated list of text values representing the 
	 * capabilities of the Extension
	 */
	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}
	
	/**
	 * Returns a Map containing the Extension information.
	 * @return a Map containing the Extension information
	 */
	public Map<String,String> getInfoStrings() {
		Map<String, String> svcProps = new HashMap<String, String>();
		svcProps.putAll(infoStrings);
		return svcProps;
	}
	
	/**
	 * Returns the value of the specified extension info property.
	 * @param name the name of the Extension info property
	 * @return the value of the extension info property
	 */
	public String getInfoString(String name) {
		return infoStrings.get(name);
	}
	
	/**
	 * Sets the value of the specified extension info property.
	 * @param name the name of the Extension info property
	 * @param value the value of the Extension info property to be set
	 */
	public void setInfoString(String name, String value) throws Exception {
		infoStrings.put( name, value);
	}
	
	/**
	 * Returns a Map containing the Extension properties.
	 * @return a Map containing the Extension properties
	 */
	public Map<String,String> getExtensionProperties() {
		Map<String, String> svcProps = new HashMap<String, String>();
		svcProps.putAll(extensionProperties);
		return svcProps;
	}
	
	/**
	 * Returns the value of the specified extension property.
	 * @param propertyName the name of the extension property to return
	 * @return the value of the extension property
	 */
	public String getExtensionProperty(String propertyName) {
		return extensionProperties.get(propertyName);
	}

	/**
	 * Sets the value of the specified extension property.
	 * @param name the name of the extension property to be set
	 * @param value the extension property value to be set
	 */
	public void setExtensionProperty(String name, String value) throws Exception {
		extensionProperties.put( name, value);
	}

	/**
	 * Returns a set of the names of all properties of the extension.
	 * @return a set of all Extension property names
	 */
	public Set<String> getExtensionPropertyNames() {
		return new HashSet<String>(extensionProperties.keySet());
	}
	
	/**
	 * Returns a JSONObject of this <code>Extension</code>.
	 * @param substitutePaths true when path substitution is needed; false otherwise
	 * @return a JSONObject of this Extension
	 * @throws Exception if failed to convert this Extension to a JSONObject
	 */
	public JSONObject toJSON(boolean substitutePaths) throws Exception {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put(lookupKeys[18], this.getType());
		jsonObj.put(lookupKeys[11], this.getCapabilities());
		jsonObj.put(lookupKeys[16], String.valueOf(this.isEnabled()));
		jsonObj.put(lookupKeys[12], this.getMaxUploadFileSize());
		jsonObj.put(lookupKeys[13], this.getAllowedUploadFileTypes());
		
		if ((infoStrings != null) && (! infoStrings.isEmpty())) {
			JSONObject infoObj = new JSONObject(infoStrings);
			jsonObj.put(lookupKeys[17], infoObj);
		}
		
		JSONObject propObj = new JSONObject();
		Map<String,String> props = extensionProperties;
		for (String key : props.keySet()) {
			
			StringBuilder  sbKey = new StringBuilder();
			sbKey.append(String.valueOf(key.charAt(0)).toLowerCase());
			sbKey.append(key.substring(1)); 
			
			propObj.put(sbKey.toString(), props.get(key));
		}
		
		if (substitutePaths) {	
			jsonObj.put(lookupKeys[15], ServerDirectory.externalizeServerDirPaths(propObj));
		} else {
			jsonObj.put(lookupKeys[14], propObj);
		}
		return jsonObj;
	}
	
	/**
	 * Returns a new <code>Extension</code> object from a given JSON String.
	 * @param jsonStr a JSON String with extension information
	 * @return a new <code>Extension</code> object from a given JSON String
	 * @throws Exception if failed to transform the JSON String into a 
	 * <code>Extension</code> object
	 */
	public static Extension fromJSONString(String serviceType, String jsonStr)
			throws Exception {
		return new Extension(serviceType, new JSONObject(jsonStr));
	}
}
