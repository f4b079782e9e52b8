/*
 * Adds nothing to TypeInfo: it passes the serviceType root tag, and all parsing happens in the
 * TypeInfo constructor.
 */
package com.esri.arcgis.discovery.servicelib.type;

import org.w3c.dom.Element;

/**
 * A registered service type, read from a type-registration element.
 */
public class ServiceTypeInfo extends TypeInfo {
    public static final String ROOT_TAG = "serviceType";

    public ServiceTypeInfo(Element typeElement) throws Exception {
	super(ROOT_TAG, typeElement);
    }
}
