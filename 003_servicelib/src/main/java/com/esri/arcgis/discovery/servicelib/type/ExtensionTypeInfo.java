/*
 * Parses an extension-type element on top of TypeInfo's common parsing by scanning direct child
 * elements. The parent service type tag gives the trimmed parent name. Each element inside the
 * object properties tag becomes a PropertyInfo named by its tag, with its trimmed text as the
 * default value.
 */
package com.esri.arcgis.discovery.servicelib.type;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A registered extension type of a service type, read from a type-registration element: besides what every type
 * has, the name of its parent service type and its object properties with their default values.
 */
public class ExtensionTypeInfo extends TypeInfo {
    public static final String ROOT_TAG = "extensionType";

    private String parentServiceType = null;

    public ExtensionTypeInfo(Element typeElement) throws Exception {
	super(ROOT_TAG, typeElement);
	NodeList children = typeElement.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    // Text, comment and whitespace nodes between elements are skipped.
	    if (child.getNodeType() != Node.ELEMENT_NODE) {
		continue;
	    }
	    String tag = ((Element) child).getTagName();
	    // Tags match ignoring case; if the parent tag appears more than once, the last one wins.
	    if (tag.equalsIgnoreCase(TAG_PARENT_SERVICE_TYPE)) {
		this.parentServiceType = child.getTextContent().trim();
	    } else if (tag.equalsIgnoreCase(TAG_OBJ_PROPERTIES)) {
		NodeList props = child.getChildNodes();
		for (int j = 0; j < props.getLength(); j++) {
		    Node prop = props.item(j);
		    if (prop.getNodeType() == Node.ELEMENT_NODE) {
			String name = prop.getNodeName();
			setObjectProperty(name, new PropertyInfo(name, prop.getTextContent().trim()));
		    }
		}
	    }
	}
    }

    public String getParentServiceType() {
	return this.parentServiceType;
    }
}
