/*
 * Builds the XPath as text in one buffer, so calls must come in order: addElement for each step,
 * then optionally openFilter, addFilter for each condition and closeFilter, and toXPath last.
 * Example: ANY_DEPTH, addElement("Extension"), openFilter, addFilter("Enabled", "=", "true"),
 * closeFilter gives //Extension[Enabled='true'].
 */
package com.esri.arcgis.discovery.util;

/**
 * Builds an XPath from element names and filters, e.g. <code>//Extension[Enabled='true']</code>.
 */
public class XPathQueryBuilder {
	public enum XPathQuerySearchType {
		/** the path starts at the context node */
		CURRENT_CONTEXT,
		/** the first element may be at any depth */
		ANY_DEPTH
	}

	private final StringBuilder path = new StringBuilder();
	private final XPathQuerySearchType searchType;
	private boolean inFilter;

	public XPathQueryBuilder(XPathQuerySearchType searchType) {
		this.searchType = searchType;
	}

	public void addElement(String name) {
		if (path.length() == 0) {
			// Only the first step gets the prefix chosen by searchType; later steps are joined
			// with "/".
			path.append(searchType == XPathQuerySearchType.ANY_DEPTH ? "//" : "./");
		} else {
			path.append('/');
		}
		path.append(name);
	}

	public void openFilter() {
		path.append('[');
		inFilter = true;
	}

	/** Adds a condition <code>name operator 'value'</code> to the open filter; several are joined with "and". */
	public void addFilter(String name, String operator, String value) {
		// A '[' as last character means no condition yet; openFilter must come first, as an empty
		// buffer has no last character to read.
		if (path.charAt(path.length() - 1) != '[') {
			path.append(" and ");
		}
		path.append(name).append(operator).append('\'').append(value).append('\'');
	}

	public void closeFilter() {
		// A close with no open filter adds nothing, so a second call adds no extra ']'.
		if (inFilter) {
			path.append(']');
			inFilter = false;
		}
	}

	public String toXPath() {
		return path.toString();
	}
}
