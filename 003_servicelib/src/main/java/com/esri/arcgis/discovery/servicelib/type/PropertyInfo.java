/*
 * A plain holder: both fields are public and not final, so any holder of the object can change
 * them after construction.
 */
package com.esri.arcgis.discovery.servicelib.type;

/**
 * One object property of a registered type: its name and its default value (null when it has none).
 */
public class PropertyInfo {
    public String name = null;
    public String defaultValue = null;

    public PropertyInfo(String name, String defaultValue) {
	this.name = name;
	this.defaultValue = defaultValue;
    }
}
