/*
 * Carries one dataspace query as fixed values; filterType says which other fields matter, and null
 * path or types are replaced so readers need not check them.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import java.util.Collection;
import java.util.Collections;

/**
 * What to look for in the dataspace: items of some types anywhere, the children of an item (the root items
 * for the parent path ""), the descendants of an item, or the item with an ID. An empty set of types means
 * any type.
 */
public class DataItemFilter {

	public enum FilterType {
		TYPES_ONLY,
		PARENT,
		ANCESTOR,
		ID
	}

	private final FilterType filterType;
	private final String parentPath;
	private final Collection<DataItemType> types;
	private final String id;

	public DataItemFilter(FilterType filterType, String parentPath, Collection<DataItemType> types, String id) {
		this.filterType = filterType;
		// A null parent path becomes "", which under PARENT selects the root items.
		this.parentPath = parentPath == null ? "" : parentPath;
		// Null types become an empty set, meaning any type; a given collection is stored as is, so
		// later changes to it show through.
		this.types = types == null ? Collections.<DataItemType>emptySet() : types;
		this.id = id;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public String getParentPath() {
		return parentPath;
	}

	public Collection<DataItemType> getTypes() {
		return types;
	}

	public String getId() {
		return id;
	}
}
