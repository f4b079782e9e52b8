/*
 * Keeps the dataspace as a tree of data items, each holding its children in a case-insensitive map
 * keyed by full normalized path. Lookup and registration walk down from any item by path prefix:
 * registerChild finds the parent with findByPath and adds the item there. fromXml rebuilds a tree
 * by registering each nested item element as it reads it, and toXml writes the same nesting back
 * with IDs and reference counts.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A data item registered with the site, known by its path ("/root/child/..."). A root item's path has one
 * part; every other item hangs below its parent item. Items are ordered by the root part of their path, so
 * that any path finds its root item among the root items. Paths are compared without regard to case.
 */
public class DataItem implements Comparable<DataItem> {

	private final String path;
	private final DataItemType type;
	private String id = null;
	private int refCount = 0;
	/**
	 * Keyed by the child's full path, not its last part, so "/a/B" and "/a/b" are one key and the
	 * second is reported as EXISTS.
	 */
	private final Map<String, DataItem> children = new TreeMap<String, DataItem>(String.CASE_INSENSITIVE_ORDER);

	private DataItem(String path, DataItemType type) {
		this.path = normalizePath(path);
		this.type = type;
	}

	/**
	 * @return the path with '/' separators, one leading '/' and no trailing '/'
	 */
	public static String normalizePath(String path) {
		// Example: " data\sub\ " trims to "data\sub\", becomes "data/sub/", loses the trailing '/'
		// and gains a leading one: "/data/sub". An empty or all-slash path ends as "/".
		String p = path.trim().replace('\\', '/');
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p.startsWith("/") ? p : "/" + p;
	}

	public static boolean isRootItemPath(String path) {
		// True when the only '/' is the leading one: "/data" yes, "/data/sub" no; "/" also counts.
		return normalizePath(path).lastIndexOf('/') == 0;
	}

	private static String rootPart(String path) {
		// Searching from index 1 skips the leading '/': "/data/sub" gives "/data", and a root path
		// comes back whole.
		int index = path.indexOf('/', 1);
		return index < 0 ? path : path.substring(0, index);
	}

	private boolean isAtOrBelow(String otherPath) {
		// The added "/" keeps "/data" from matching "/database".
		return otherPath.equalsIgnoreCase(path) || otherPath.toLowerCase().startsWith(path.toLowerCase() + "/");
	}

	public String getPath() {
		return path;
	}

	public DataItemType getType() {
		return type;
	}

	public boolean isRootItem() {
		return isRootItemPath(path);
	}

	/**
	 * @return the path of the parent item, "" for a root item
	 */
	public String getParentPath() {
		int index = path.lastIndexOf('/');
		// The index is 0 for a root item such as "/data", so it gets "".
		return index <= 0 ? "" : path.substring(0, index);
	}

	public Collection<DataItem> getChildren() {
		return Collections.unmodifiableCollection(children.values());
	}

	/**
	 * Registers an item below this one, under its parent item.
	 */
	public DataItemRegisterResult registerChild(DataItem item) {
		String parentPath = item.getParentPath();
		// When this item is the parent the child is added here; otherwise the parent is looked up
		// below this item and the call is passed on, so registering can start at any ancestor.
		if (parentPath.equalsIgnoreCase(path)) {
			if (children.containsKey(item.path))
				return DataItemRegisterResult.EXISTS;
			children.put(item.path, item);
			return DataItemRegisterResult.SUCCESS;
		}
		// A root item has parent path "", and an item outside this one finds no parent, so both
		// end as PARENT_NOT_REGISTERED.
		DataItem parent = parentPath.isEmpty() ? null : findByPath(parentPath);
		return parent == null ? DataItemRegisterResult.PARENT_NOT_REGISTERED : parent.registerChild(item);
	}

	public boolean removeChild(DataItem item) {
		return children.remove(item.path) != null;
	}

	/**
	 * @return this item or the item below it with that path, or null
	 */
	public DataItem findByPath(String itemPath) {
		String p = normalizePath(itemPath);
		if (p.equalsIgnoreCase(path))
			return this;
		// Follows the single child whose path is a prefix of the target, so the search goes down
		// one branch and never scans siblings' subtrees.
		for (DataItem child : children.values()) {
			if (child.isAtOrBelow(p))
				return child.findByPath(p);
		}
		return null;
	}

	public DataItem findById(String itemId) {
		// A null ID never matches, even an item whose id is null; the search is depth-first and
		// returns the first hit.
		if (itemId != null && itemId.equals(id))
			return this;
		for (DataItem child : children.values()) {
			DataItem found = child.findById(itemId);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * @return this item and the items below it that are of one of the types (of any type if none is given)
	 */
	public Collection<DataItem> findItemsByTypes(Collection<DataItemType> types) {
		List<DataItem> result = new ArrayList<DataItem>();
		if (types.isEmpty() || types.contains(type))
			result.add(this);
		for (DataItem child : children.values())
			result.addAll(child.findItemsByTypes(types));
		return result;
	}

	/**
	 * @return the number of references to this item and to the items below it
	 */
	public int computeTotalRefCount() {
		int total = refCount;
		for (DataItem child : children.values())
			total += child.computeTotalRefCount();
		return total;
	}

	public static DataItem fromXml(Element element) {
		String typeName = element.getAttribute(XmlNode.TYPE.getName());
		DataItem item = new DataItem(element.getAttribute(XmlNode.PATH.getName()),
				typeName.isEmpty() ? DataItemType.IGNORE : DataItemType.valueOf(typeName));
		String itemId = element.getAttribute(XmlNode.ID.getName());
		item.id = itemId.isEmpty() ? null : itemId;
		String refs = element.getAttribute(XmlNode.REF_COUNT.getName());
		// A missing refCount gives 0; a non-number makes parseInt throw NumberFormatException.
		item.refCount = refs.isEmpty() ? 0 : Integer.parseInt(refs);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && XmlNode.ITEM.getName().equals(n.getNodeName()))
				item.registerChild(fromXml((Element) n));
		}
		return item;
	}

	public void toXml(Element parent) {
		Element element = parent.getOwnerDocument().createElement(XmlNode.ITEM.getName());
		element.setAttribute(XmlNode.PATH.getName(), path);
		element.setAttribute(XmlNode.TYPE.getName(), type.name());
		if (id != null)
			element.setAttribute(XmlNode.ID.getName(), id);
		element.setAttribute(XmlNode.REF_COUNT.getName(), String.valueOf(refCount));
		parent.appendChild(element);
		for (DataItem child : children.values())
			child.toXml(element);
	}

	@Override
	public int compareTo(DataItem other) {
		// Only the root parts are compared, so "/data/a" and "/DATA/b" compare equal; the order is
		// not consistent with equals, which is not overridden.
		return rootPart(path).compareToIgnoreCase(rootPart(other.path));
	}

	@Override
	public String toString() {
		return path + " (" + type + ")";
	}

	public String deepToString() {
		StringBuilder buf = new StringBuilder(toString());
		for (DataItem child : children.values())
			buf.append("\n  ").append(child.deepToString().replace("\n", "\n  "));
		return buf.toString();
	}

	/**
	 * Builds a data item from its path and type.
	 */
	public static class Builder {
		private final String path;
		private final DataItemType type;

		public Builder(String path, DataItemType type) {
			this.path = path;
			this.type = type;
		}

		public DataItem build() {
			return new DataItem(path, type);
		}
	}
}
