/*
 * Builds a dataspace from XML and then checks four things against it. Items register only under a
 * registered parent, and lookups and filters find them. An item is removed only while nothing
 * below it carries a reference count. The XML form reads back unchanged. The first test builds and
 * changes one dataspace step by step, so each assertion depends on the ones before it. The second
 * test checks the JSON forms of a fresh dataspace.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The dataspace: data items registered under their root item, found, unregistered while nothing refers to
 * them, and kept as XML. Its JSON keys are blanked, so each JSON form holds one "" key.
 */
public class DataspaceTest {

	/**
	 * Reference counts are 2 on /shares/maps and 1 on roads; /shares/empty and /db carry none, so
	 * either can be unregistered while /shares and /shares/maps cannot.
	 */
	private static final String XML = "<items>"
			+ "<item path='/shares' type='IGNORE' refCount='0'>"
			+ "<item path='/shares/maps' type='IGNORE' id='m1' refCount='2'>"
			+ "<item path='/shares/maps/roads' type='IGNORE' id='r1' refCount='1'/></item>"
			+ "<item path='/shares/empty' type='IGNORE'/></item>"
			+ "<item path='/db' type='IGNORE'/></items>";

	/**
	 * Keeps the collection's own order, so the string comparisons below also check the order the
	 * dataspace returns.
	 */
	private static List<String> paths(Collection<DataItem> items) {
		List<String> paths = new ArrayList<String>();
		for (DataItem item : items)
			paths.add(item.getPath());
		return paths;
	}

	@Test
	public void itemsAreRegisteredFoundAndUnregistered() throws Exception {
		Dataspace ds = Dataspace.fromXml(XMLUtil.openXMLDocument(new java.io.ByteArrayInputStream(XML.getBytes("UTF-8"))));
		// The roots come back sorted by path, /db before /shares, although the XML lists /shares
		// first.
		assertEquals("[/db, /shares]", paths(ds.getRootItems()).toString());
		// A lookup ignores case, backslash separators and a trailing separator.
		assertEquals("/shares/maps", ds.findItemByPath("\\shares\\MAPS\\").getPath());
		assertNull(ds.findItemByPath("/shares/other"));

		assertEquals(DataItemRegisterResult.PARENT_NOT_REGISTERED, ds.registerItem(new DataItem.Builder("/none/x", DataItemType.IGNORE).build()));
		// Only the immediate parent counts: /shares is registered but /shares/a is not.
		assertEquals(DataItemRegisterResult.PARENT_NOT_REGISTERED, ds.registerItem(new DataItem.Builder("/shares/a/b", DataItemType.IGNORE).build()));
		assertEquals(DataItemRegisterResult.SUCCESS, ds.registerItem(new DataItem.Builder("/shares/maps/rail", DataItemType.IGNORE).build()));
		assertEquals(DataItemRegisterResult.EXISTS, ds.registerItem(new DataItem.Builder("/shares/maps/rail", DataItemType.IGNORE).build()));
		// An existing root is also reported as EXISTS, not replaced.
		assertEquals(DataItemRegisterResult.EXISTS, ds.registerItem(new DataItem.Builder("/db", DataItemType.IGNORE).build()));

		List<DataItemType> any = Collections.emptyList();
		// PARENT lists direct children only, sorted, so the newly registered rail comes before
		// roads; an empty parent path gives the roots.
		assertEquals("[/shares/maps/rail, /shares/maps/roads]", paths(ds.findItems(new DataItemFilter(DataItemFilter.FilterType.PARENT, "/shares/maps", any, null))).toString());
		assertEquals("[/db, /shares]", paths(ds.findItems(new DataItemFilter(DataItemFilter.FilterType.PARENT, "", any, null))).toString());
		// ANCESTOR counts everything below /shares but not /shares itself: maps, roads, rail and
		// empty make 4.
		assertEquals(4, ds.findItems(new DataItemFilter(DataItemFilter.FilterType.ANCESTOR, "/shares", Collections.singleton(DataItemType.IGNORE), null)).size());
		// An empty type list with TYPES_ONLY matches every item: the five under and including
		// /shares plus /db make 6.
		assertEquals(6, ds.findItems(new DataItemFilter(DataItemFilter.FilterType.TYPES_ONLY, null, any, null)).size());
		assertEquals("[/shares/maps/roads]", paths(ds.findItems(new DataItemFilter(DataItemFilter.FilterType.ID, null, any, "r1"))).toString());

		// an item that is referred to, or has such items below it, stays
		assertEquals(DataItemUnregisterResult.HAS_REFERENCES, ds.unregisterItem("/shares"));
		assertEquals(DataItemUnregisterResult.HAS_REFERENCES, ds.unregisterItem("/shares/maps"));
		// Sums the counts of the whole subtree: 0 on /shares, 2 on maps, 1 on roads, and none on
		// rail or empty gives 3.
		assertEquals(3, ds.findItemByPath("/shares").computeTotalRefCount());
		assertEquals(DataItemUnregisterResult.SUCCESS, ds.unregisterItem("/shares/empty"));
		// A second removal of the same path finds nothing.
		assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, ds.unregisterItem("/shares/empty"));
		assertEquals(DataItemUnregisterResult.SUCCESS, ds.unregisterItem("/db"));
		assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, ds.unregisterItem("/db"));

		// Round-trips through XML, so everything the test changed must survive toXml and fromXml.
		Dataspace copy = Dataspace.fromXml(ds.toXml());
		assertEquals(ds.toString(), copy.toString());
		// The type read back is the same enum constant.
		assertSame(DataItemType.IGNORE, copy.findItemByPath("/shares/maps/rail").getType());
	}

	@Test
	public void jsonFormsHoldOneBlankKey() {
		// Starts from an empty dataspace, so the two registered items are the only roots.
		Dataspace ds = Dataspace.newInstance();
		ds.registerItem(new DataItem.Builder("/a", DataItemType.IGNORE).build());
		ds.registerItem(new DataItem.Builder("/b", DataItemType.IGNORE).build());
		JSONObject roots = ds.toRootItemsJson();
		assertEquals("[\"/a\",\"/b\"]", roots.getJSONArray("").toString());
		// The count is put under the same single key.
		assertEquals("{\"\":7}", Dataspace.toComputeTotalRefCountJson(7).toString());
	}
}
