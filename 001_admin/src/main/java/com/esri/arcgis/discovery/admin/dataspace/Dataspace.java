/*
 * Keeps the site's data items as a tree: a sorted set of root items, each of which holds its own
 * children. Registration, removal and lookup find the owning root by binary search over a sorted
 * snapshot of that set, using a probe item built from a path, and then hand off to the root's own
 * child methods. fromXml rebuilds the tree by registering items in document order, toXml writes
 * each root back out, and the find methods pick a traversal from the filter type. Literal keys and
 * labels come from a static string table that is built when the class loads.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Represents the site data store
 *  This will also have a sorted set of root data items
 */
public final class Dataspace {

    /**
     * The set uses DataItem's natural ordering, which is also the ordering the Arrays.binarySearch
     * calls below rely on, so that snapshot arrays are already sorted for the search.
     */
    private Dataspace() {
        rootItems = new TreeSet<DataItem>();
    }

    /**
     * Gets the root data items.
     */

    public Collection<DataItem> getRootItems() {
        // Callers get a read-only view, so the only way to add or remove roots is through
        // registerItem and unregisterItem.
        return Collections.unmodifiableCollection(rootItems);
    }

    /**
     * Gets all the root items as a JSON object.
     */

    public JSONObject toRootItemsJson() {
        JSONArray jsonItems = new JSONArray();
        for (DataItem di : rootItems) {
            jsonItems.put(di.getPath());
        }
        JSONObject json = new JSONObject();
        json.put(strings[1], jsonItems);
        return json;
    }

    /**
     * A root item goes straight into the set, and a duplicate under DataItem's ordering makes add
     * return false, giving EXISTS. Any other item is passed to the root found by the probe search.
     * If no root matches, the result is PARENT_NOT_REGISTERED. Otherwise the result is whatever
     * that root's registerChild returns.
     */
    public DataItemRegisterResult registerItem(DataItem item) {
        Args.checkForNull(item);
        if (item.isRootItem()) {
            return rootItems.add(item) ? DataItemRegisterResult.SUCCESS : DataItemRegisterResult.EXISTS;
        } else {
            // A snapshot array is taken because SortedSet offers no indexed search.
            DataItem[] temp = rootItems.toArray(new DataItem[]{});
            int index = Arrays.binarySearch(temp, buildItemForPath(item.getPath()));
            return index < 0 ? DataItemRegisterResult.PARENT_NOT_REGISTERED : temp[index].registerChild(item);
        }
    }

    /**
     * Un Register the provided data item.
     *
     * @param itemId The item ID to be unregistered.
     * @return The unregister operation result.
     */
    public DataItemUnregisterResult unregisterItem(String itemId) {
        Args.checkForNull(itemId);
        if (DataItem.isRootItemPath(itemId)) {
            DataItem[] temp = rootItems.toArray(new DataItem[]{});
            int index = Arrays.binarySearch(temp, buildItemForPath(itemId));
            if (index < 0) {
                //rootItems do not exist
                return DataItemUnregisterResult.DOES_NOT_EXIST;
            }
            DataItem itemToRemove = temp[index];
            // An item is removed only when its computed total reference count is zero or less. Any
            // positive count leaves the tree unchanged and returns HAS_REFERENCES.
            int totalRefCount = itemToRemove.computeTotalRefCount();
            if (totalRefCount <= 0) {
                //remove it
                return rootItems.remove(itemToRemove) ? DataItemUnregisterResult.SUCCESS : DataItemUnregisterResult.DOES_NOT_EXIST;
            } else {
                //dont remove, has referencers
                return DataItemUnregisterResult.HAS_REFERENCES;
            }
        } else {
            // A non-root item is located through its full path, and the removal is then done by
            // its parent, found from the item's parent path.
            DataItem itemToRemove = findItemByPath(itemId);
            if (itemToRemove == null) {
                //does not exist
                return DataItemUnregisterResult.DOES_NOT_EXIST;
            }
            int totalRefCount = itemToRemove.computeTotalRefCount();
            if (totalRefCount <= 0) {
                //remove it
                DataItem parentItem = findItemByPath(itemToRemove.getParentPath());
                return parentItem.removeChild(itemToRemove) ? DataItemUnregisterResult.SUCCESS : DataItemUnregisterResult.DOES_NOT_EXIST;
            } else {
                //dont remove, has referencers
                return DataItemUnregisterResult.HAS_REFERENCES;
            }
        }
    }

    /**
     * Find the item for the particular path. Null if the item is not found
     */

    public DataItem findItemByPath(String path) {
        Args.checkForNull(path);
        // The path is normalized first, so the probe and the root's findByPath both see the same
        // form of the path.
        path = DataItem.normalizePath(path);
        DataItem[] temp = rootItems.toArray(new DataItem[]{});
        DataItem root = buildItemForPath(path);
        int index = Arrays.binarySearch(temp, root);
        if (index < 0) {
            return null;
        } else {
            // The matching root is only a starting point, and the root's findByPath decides the
            // final result, which may still be null.
            return temp[index].findByPath(path);
        }
    }

    /**
     * Find data items for the given filter. Returns empty collection if not found.
     */

    public Collection<DataItem> findItems(DataItemFilter filter) {
        Args.checkForNull(filter);
        // Each filter type chooses one traversal. A filter type that none of the four branches
        // handles gives an empty list instead of an error.
        if (filter.getFilterType() == DataItemFilter.FilterType.TYPES_ONLY) {
            return collectByTypes(filter);
        } else if (filter.getFilterType() == DataItemFilter.FilterType.PARENT) {
            return collectByParent(filter);
        } else if (filter.getFilterType() == DataItemFilter.FilterType.ANCESTOR) {
            return collectByAncestor(filter);
        } else if (filter.getFilterType() == DataItemFilter.FilterType.ID) {
            return collectById(filter);
        }
        return Collections.emptyList();
    }

    public static JSONObject toComputeTotalRefCountJson(int computedCount) {
        JSONObject json = new JSONObject();
        json.put(strings[0], computedCount);
        return json;
    }

    public static Dataspace fromXml(Document xmlDocument) {
        Args.checkForNull(xmlDocument);
        Dataspace dataspace = Dataspace.newInstance();
        // Items are registered in document order. For example, a child element that comes before
        // its root element gets PARENT_NOT_REGISTERED, is logged as SEVERE and is left out, while
        // loading goes on with the rest.
        List<Element> itemElements = XMLUtil.getChildElements(xmlDocument.getDocumentElement(), XmlNode.ITEM.getName());
        for (Element item : itemElements) {
            DataItem dataItem = DataItem.fromXml(item);
            DataItemRegisterResult regResult = dataspace.registerItem(dataItem);
            if (regResult != DataItemRegisterResult.SUCCESS) {
                logger().log(Level.SEVERE, AgsadminLogCode.UNABLE_TO_REG_DATASPACE_ITEM.params(dataItem), new String[0]);
            }
        }
        return dataspace;
    }

    public Document toXml() throws AdminException {
        try {
            // Any failure while building the document is wrapped in an AdminException, so callers
            // see a single exception type.
            Document xmlDocument = XMLUtil.createNewXMLDocument(XmlNode.ITEMS.getName());
            Element rootElement = xmlDocument.getDocumentElement();
            Iterator<DataItem> diIterator = rootItems.iterator();
            while (diIterator.hasNext()) {
                diIterator.next().toXml(rootElement);
            }
            return xmlDocument;
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.DATASPACE_XML_CONV_ERROR.message(), e);
        }
    }

    /**
     * The search starts at the ancestor's children, and each child's findItemsByTypes collects
     * matches from its own subtree. The ancestor item is never part of the result.
     */
    private Collection<DataItem> collectByAncestor(DataItemFilter dataItemFilter) {
        DataItem ancestorItem = findItemByPath(dataItemFilter.getParentPath());
        if (ancestorItem == null) {
            return Collections.emptyList();
        }

        Collection<DataItem> results = new LinkedList<DataItem>();
        Collection<DataItemType> types = dataItemFilter.getTypes();

        Iterator<DataItem> childrenIter = ancestorItem.getChildren().iterator();
        while (childrenIter.hasNext()) {
            DataItem child = childrenIter.next();
            results.addAll(child.findItemsByTypes(types));
        }
        return results;
    }

    private Collection<DataItem> collectByParent(DataItemFilter dataItemFilter) {
        Collection<DataItem> children = null;
        Collection<DataItemType> types = dataItemFilter.getTypes();
        String parentPath = dataItemFilter.getParentPath();
        // An empty parent path means the root level, so the direct children in that case are the
        // root items themselves.
        if (parentPath.equals("")) {
            children = rootItems;
        } else {
            DataItem parent = findItemByPath(parentPath);
            if (parent == null) {
                return Collections.emptyList();
            }
            children = parent.getChildren();
        }
        // An empty type collection means no type filtering, and the children collection is
        // returned as it is, without copying.
        if (types.isEmpty()) {
            return children;
        }
        Iterator<DataItem> childrenIterator = children.iterator();
        List<DataItem> result = new LinkedList<DataItem>();
        while (childrenIterator.hasNext()) {
            DataItem child = childrenIterator.next();
            if (types.contains(child.getType())) {
                result.add(child);
            }
        }
        return result;
    }

    private Collection<DataItem> collectByTypes(DataItemFilter dataItemFilter) {
        Collection<DataItem> result = new LinkedList<DataItem>();
        Collection<DataItemType> types = dataItemFilter.getTypes();
        for (DataItem di : rootItems) {
            result.addAll(di.findItemsByTypes(types));
        }
        return result;
    }

    /**
     * Roots are searched in sorted order, and the first root whose subtree has the id wins. If
     * none has it, the result is an empty list. Otherwise it is a fixed-size list holding one
     * item.
     */
    private Collection<DataItem> collectById(DataItemFilter dataItemFilter) {
        DataItem item = null;
        String id = dataItemFilter.getId();
        for (DataItem root : rootItems) {
            item = root.findById(id);
            if (item != null) {
                break;
            }
        }
        if (item == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(item);
    }

    /**
     * The path is rewritten with a regex replaceAll from two table entries, and a DataItem of type
     * IGNORE is built from it. That item serves only as a comparison key for the binary searches
     * and is never stored.
     */
    private DataItem buildItemForPath(String path) {
        String prefix = strings[3];
        path = path.replaceAll(strings[4], strings[5]);
        return new DataItem.Builder(path, DataItemType.IGNORE).build();
    }

    public static Dataspace newInstance() {
        return new Dataspace();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // The first line gives the number of roots. Each root then adds its deepToString output on
        // a line of its own.
        buf.append(strings[2] + rootItems.size() + "\n");
        for (DataItem item : rootItems) {
            buf.append(item.deepToString() + "\n");
        }
        return buf.toString();
    }

    public static Logger logger() {
        // A logger is fetched from the factory on every call, using the default log, etc and stats
        // directories.
        return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    }


    private SortedSet<DataItem> rootItems;
    private static final String[] strings;

    static {
        // encoded string table, decoded by XOR with a repeating five-value key
        String[] encoded = {"", "", "", "", "", ""};
        int[] key = {69, 54, 101, 73, 28};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                // Each character is XORed with key[position % 5], so characters 0 and 5 of a
                // string use the same key value. The result is interned before it is stored.
                chars[position] = (char) (chars[position] ^ key[position % 5]);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
