/*
 * Stored by constant name in a data item's XML type attribute.
 */
package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The kind of a data item. IGNORE marks an item whose kind does not matter, such as a search key.
 */
public enum DataItemType {
	IGNORE
}
