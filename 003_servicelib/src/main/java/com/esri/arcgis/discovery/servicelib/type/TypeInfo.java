/*
 * Models the metadata of one service type: its name, display name, description, class identifiers,
 * upload limits, flags and four maps of properties. A subclass passes in the root tag, and may
 * also pass an XML element that is read into the fields. After that the fields can be changed
 * through the setters, and the object can be written out again with toJSON or toXMLElement. Both
 * writers read the fields through the getters, so the CLSID they write comes from getTypeCLSID.
 * Tag names, JSON keys and the error message all come from the shared STRINGS table.
 */
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class TypeInfo {
    public static final String TAG_NAME = "";
    public static final String TAG_DESCRIPTION = "";
    public static final String TAG_DISPLAYNAME = "";
    public static final String TAG_CLSID = "";
    public static final String TAG_PROGID = "";
    public static final String TAG_CFG_FACTORY_CLSID = "";
    public static final String TAG_OBJ_FACTORY_CLSID = "";
    public static final String TAG_PRIVATE = "";
    public static final String TAG_INFO = "";
    public static final String TAG_PROPERTIES = "";
    public static final String TAG_OBJ_PROPERTIES = "";
    public static final String TAG_RESOURCES = "";
    public static final String TAG_ALL_WEB_CAPABILITES = "";
    public static final String TAG_ALLOWED_UPLOAD_FILE_TYPES = "";
    public static final String TAG_MAX_UPLOAD_FILE_SIZE = "";
    public static final String TAG_PARENT_SERVICE_TYPE = "";
    public static final String TAG_DEPRECATED = "";
    public static final String ATTR_FILE = "";

    // Tag names, JSON keys and messages, stored encoded
    private static final String[] STRINGS = decode(new String[] {
	    "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "" });

    /**
     * Set only by the constructor; toXMLElement uses it as the name of the element it creates.
     */
    private String rootTag = null;

    private String typeName = null;
    private String description = null;
    private String displayName = null;
    private String typeCLSID = null;
    private String configFactoryCLSID = null;
    private String objectFactoryCLSID = null;
    private boolean privateFlag = false;
    /**
     * Stays -1 unless it is parsed from XML or set; the writers emit it as it is.
     */
    private long maxUploadFileSize = -1;
    private String allowedUploadFileTypes = null;
    private boolean deprecatedFlag = false;

    private Map<String, String> infoProperties = new HashMap<String, String>();
    private Map<String, String> typeProperties = new HashMap<String, String>();
    private Map<String, String> resourceProperties = new HashMap<String, String>();
    /**
     * Unlike the three string maps, this map is filled only through setObjectProperty, and neither
     * writer outputs it.
     */
    private Map<String, PropertyInfo> objectProperties = new HashMap<String, PropertyInfo>();

    /**
     * XORs each character with a five-entry key that repeats by character position; for example,
     * index 7 uses key[7 % 5] = key[2] = 37. Because XOR undoes itself, text is encoded with the
     * same key. Results are interned, so equal entries share one instance.
     */
    private static String[] decode(String[] encoded) {
	int[] key = { 18, 14, 37, 120, 36 };
	String[] decoded = new String[encoded.length];
	for (int i = 0; i < encoded.length; i++) {
	    char[] chars = encoded[i].toCharArray();
	    for (int j = 0; j < chars.length; j++) {
		chars[j] = (char) (chars[j] ^ key[j % 5]);
	    }
	    decoded[i] = new String(chars).intern();
	}
	return decoded;
    }

    protected TypeInfo(String rootTag) {
	// Fails fast on a null root tag, which the XML writer would later need as an element name.
	Args.checkForNull(new Object[] { rootTag });
	this.rootTag = rootTag;
    }

    /**
     * Fills the fields from the element children of typeElement and skips text, comment and other
     * node kinds.
     */
    protected TypeInfo(String rootTag, Element typeElement) throws Exception {
	this(rootTag);
	Args.checkForNull(new Object[] { typeElement });
	NodeList children = typeElement.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeType() == Node.ELEMENT_NODE) {
		Element childElement = (Element) child;
		// Tag names match case-insensitively, and only the first matching branch runs. If a tag
		// repeats, its last occurrence wins, and this holds for every field. Unknown tags are
		// ignored.
		if (childElement.getTagName().equalsIgnoreCase(STRINGS[13])) {
		    this.typeName = childElement.getTextContent();
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[1])) {
		    this.displayName = childElement.getTextContent();
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[0])) {
		    this.typeCLSID = childElement.getTextContent();
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[6])) {
		    this.description = childElement.getTextContent();
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[2])) {
		    // A second tag also sets typeCLSID, so whichever of the two comes later in the
		    // document decides the value.
		    this.typeCLSID = childElement.getTextContent();
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[3])) {
		    this.configFactoryCLSID = childElement.getTextContent();
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[14])) {
		    this.objectFactoryCLSID = childElement.getTextContent();
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[10])) {
		    this.allowedUploadFileTypes = childElement.getTextContent();
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[11])) {
		    // Long.parseLong throws NumberFormatException on non-numeric or blank text, which
		    // aborts construction.
		    this.maxUploadFileSize = Long.parseLong(childElement.getTextContent());
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[12])) {
		    // Replaces the whole default map rather than merging into it, so entries from an
		    // earlier tag of the same name are lost.
		    this.infoProperties = XMLUtil.extractProperties(childElement.getChildNodes());
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[7])) {
		    this.typeProperties = XMLUtil.extractProperties(childElement.getChildNodes());
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[4])) {
		    this.resourceProperties = XMLUtil.extractProperties(childElement.getChildNodes());
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[8])) {
		    // Boolean.parseBoolean yields true only for "true", in any letter case; any other
		    // text, including an empty body, gives false.
		    this.privateFlag = Boolean.parseBoolean(childElement.getTextContent());
		} else if (childElement.getTagName().equalsIgnoreCase(STRINGS[9])) {
		    this.deprecatedFlag = Boolean.parseBoolean(childElement.getTextContent());
		}

	    }
	}

	// The name is the one required child; every other field keeps its default when its tag is
	// missing.
	if (this.typeName == null) {
	    throw new Exception(STRINGS[5]);
	}
    }

    public String getResourceProperty(String key) {
	return this.resourceProperties.get(key);
    }

    public void setResourceProperty(String key, String value) {
	this.resourceProperties.put(key, value);
    }

    /**
     * Returns a copy, so callers can change the result without touching this object; changes must
     * go through setResourceProperty.
     */
    public Map<String, String> getAllResourceProperties() {
	return new HashMap<String, String>(this.resourceProperties);
    }

    public String getInfoProperty(String key) {
	return this.infoProperties.get(key);
    }

    public void setInfoProperty(String key, String value) {
	this.infoProperties.put(key, value);
    }

    public Map<String, String> getAllInfoProperties() {
	return new HashMap<String, String>(this.infoProperties);
    }

    public void setTypeProperty(String key, String value) {
	this.typeProperties.put(key, value);
    }

    public String getTypeProperty(String key) {
	return this.typeProperties.get(key);
    }

    public Map<String, String> getAllTypeProperties() {
	return new HashMap<String, String>(this.typeProperties);
    }

    /**
     * Null keys and values are accepted, as HashMap allows them.
     */
    public void setObjectProperty(String key, PropertyInfo value) {
	this.objectProperties.put(key, value);
    }

    public PropertyInfo getObjectProperty(String key) {
	return this.objectProperties.get(key);
    }

    /**
     * The copy is shallow: the PropertyInfo values are the same objects held here, so changing
     * them affects this instance.
     */
    public Map<String, PropertyInfo> getAllObjectProperties() {
	return new HashMap<String, PropertyInfo>(this.objectProperties);
    }

    public String getRootTagName() {
	return this.rootTag;
    }

    public long getMaxUploadFileSize() {
	return this.maxUploadFileSize;
    }

    public void setMaxUploadFileSize(long maxUploadFileSize) {
	this.maxUploadFileSize = maxUploadFileSize;
    }

    public String getAllowedUploadFileTypes() {
	return this.allowedUploadFileTypes;
    }

    public void setAllowedUploadFileTypes(String allowedUploadFileTypes) {
	this.allowedUploadFileTypes = allowedUploadFileTypes;
    }

    public String getName() {
	return this.typeName;
    }

    public void setName(String name) {
	this.typeName = name;
    }

    public String getDescription() {
	return this.description;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public String getDisplayName() {
	return this.displayName;
    }

    public void setDisplayName(String displayName) {
	this.displayName = displayName;
    }

    /**
     * A non-empty object factory CLSID takes precedence and is returned with "*" appended; for
     * example, "ABC" gives "ABC*". Otherwise typeCLSID is returned unchanged, which may be null.
     * An empty string does not count, so it falls through to typeCLSID.
     */
    public String getTypeCLSID() {
	if (this.objectFactoryCLSID != null && !this.objectFactoryCLSID.isEmpty()) {
	    return this.objectFactoryCLSID + "*";
	}
	return this.typeCLSID;
    }

    public void setTypeCLSID(String typeCLSID) {
	this.typeCLSID = typeCLSID;
    }

    public String getConfigFactoryCLSID() {
	return this.configFactoryCLSID;
    }

    public void setConfigFactoryCLSID(String cfCLSID) {
	this.configFactoryCLSID = cfCLSID;
    }

    public String getObjectFactoryCLSID() {
	return this.objectFactoryCLSID;
    }

    public void setObjectFactoryCLSID(String ofCLSID) {
	this.objectFactoryCLSID = ofCLSID;
    }

    public boolean isPrivate() {
	return this.privateFlag;
    }

    public void setPrivate(boolean isPrivate) {
	this.privateFlag = isPrivate;
    }

    public boolean isDeprecated() {
	return this.deprecatedFlag;
    }

    public void setDeprecated(boolean isDeprecated) {
	this.deprecatedFlag = isDeprecated;
    }

    public JSONObject toJSON() {
	JSONObject json = new JSONObject();
	json.put(STRINGS[18], this.getName());
	json.put(STRINGS[21], this.getDisplayName());
	// Uses the derived value from getTypeCLSID, not the raw typeCLSID field, so the output carries
	// the "*" form whenever an object factory is set.
	json.put(STRINGS[15], getTypeCLSID());
	json.put(STRINGS[20], this.getDescription());
	String cfCLSID = this.getConfigFactoryCLSID();
	// Both factory CLSIDs are written only when they are non-null. Name, display name and
	// description are put even when they are null.
	if (cfCLSID != null) {
	    json.put(STRINGS[17], cfCLSID);
	}
	json.putOpt(STRINGS[16], this.getMaxUploadFileSize());
	json.putOpt(STRINGS[23], this.getAllowedUploadFileTypes());
	String ofCLSID = this.getObjectFactoryCLSID();
	if (ofCLSID != null) {
	    json.put(STRINGS[19], ofCLSID);
	}

	// Each map is copied before it is wrapped, so the JSON object never shares a map with this
	// instance.
	json.put(STRINGS[24], new JSONObject(this.getAllTypeProperties()));
	json.put(STRINGS[22], new JSONObject(this.getAllInfoProperties()));

	json.put(STRINGS[25], new JSONObject(this.getAllResourceProperties()));

	return json;
    }

    public Element toXMLElement(Document xmlDoc) throws Exception {
	// Children are written in a fixed order: scalar fields first, then the three property groups.
	Element typeElement = xmlDoc.createElement(this.rootTag);
	XMLUtil.createChildElement(typeElement, STRINGS[30], this.getName());
	XMLUtil.createChildElement(typeElement, STRINGS[33], this.getDisplayName());
	XMLUtil.createChildElement(typeElement, STRINGS[31], this.getTypeCLSID());
	XMLUtil.createChildElement(typeElement, STRINGS[34], this.getDescription());
	// Written even when the size was never set, in which case the text is "-1".
	XMLUtil.createChildElement(typeElement, STRINGS[29],
		String.valueOf(this.getMaxUploadFileSize()));
	XMLUtil.createChildElement(typeElement, STRINGS[35], this.getAllowedUploadFileTypes());
	String cfCLSID = this.getConfigFactoryCLSID();
	if (cfCLSID != null) {
	    XMLUtil.createChildElement(typeElement, STRINGS[27], cfCLSID);
	}

	String ofCLSID = this.getObjectFactoryCLSID();
	if (ofCLSID != null) {
	    XMLUtil.createChildElement(typeElement, STRINGS[36], ofCLSID);
	}
	// Each map key becomes a child element's tag name and its value becomes the text. The child
	// order follows HashMap iteration, which is not defined.
	Element propertiesElement = XMLUtil.createChildElement(typeElement, STRINGS[26], null);
	for (Map.Entry<String, String> pEntry : this.getAllTypeProperties().entrySet()) {
	    XMLUtil.createChildElement(propertiesElement, pEntry.getKey(), pEntry.getValue());
	}

	Element infoPropertiesElement = XMLUtil.createChildElement(typeElement, STRINGS[32], null);
	for (Map.Entry<String, String> pEntry : this.getAllInfoProperties().entrySet()) {
	    XMLUtil.createChildElement(infoPropertiesElement, pEntry.getKey(), pEntry.getValue());
	}

	Element propertyResourcesElement = XMLUtil.createChildElement(typeElement, STRINGS[28],
		null);
	for (Map.Entry<String, String> pEntry : this.getAllResourceProperties().entrySet()) {
	    XMLUtil.createChildElement(propertyResourcesElement, pEntry.getKey(), pEntry.getValue());
	}

	return typeElement;
    }
}
