/*
 * Maps each constant to the exact XML name that DataItem.toXml writes and fromXml reads, through
 * getName.
 */
package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The names of the elements and attributes of the dataspace's XML form.
 */
public enum XmlNode {
	ITEMS("items"),
	ITEM("item"),
	PATH("path"),
	TYPE("type"),
	ID("id"),
	REF_COUNT("refCount");

	private final String name;

	XmlNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
