/*
 * Builds a provider record from an XML element. Properties come only from the first properties
 * child and stay an empty map when there is none. getProperties returns a copy, so callers cannot
 * change the stored map.
 */
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A registered service provider (the runtime that hosts a set of service types): its name, its type and its
 * properties, read from a provider registration element.
 */
public class ProviderInfo {
    public static final String ROOT_TAG = "provider";
    private static final String TAG_NAME = "name";
    private static final String TAG_TYPE = "type";
    private static final String TAG_PROPERTIES = "properties";

    private String name = null;
    private String providerType = null;
    /**
     * Starts empty, so a provider without a properties element still has a map.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public ProviderInfo(Element providerElement) throws Exception {
	this.name = XMLUtil.getTextContentOfChildElement(providerElement, TAG_NAME, false);
	this.providerType = XMLUtil.getTextContentOfChildElement(providerElement, TAG_TYPE, true);
	List<Element> props = XMLUtil.getChildElements(providerElement, TAG_PROPERTIES);
	// Only the first properties element counts; any later ones are ignored.
	if (!props.isEmpty()) {
	    this.properties = XMLUtil.extractProperties(props.get(0).getChildNodes());
	}
    }

    public String getName() {
	return this.name;
    }

    public String getProviderType() {
	return this.providerType;
    }

    public Map<String, String> getProperties() {
	return new HashMap<String, String>(this.properties);
    }
}
