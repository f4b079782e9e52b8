/*
 * Tests that TimeBasedLRUCache drops an entry once its expiration time has passed, and that a
 * cache built with a capacity evicts on overflow.
 */
package com.esri.arcgis.discovery.security.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TimeBasedLRUCacheTest {

	@Test
	public void entriesExpireAfterTheExpirationTime() throws Exception {
		TimeBasedLRUCache cache = new TimeBasedLRUCache();
		cache.setCacheExpirationTime(100);
		cache.add("token", "value");
		assertEquals("value", cache.get("token"));
		// 250 is well past the 100 set above, leaving a margin for timer granularity.
		Thread.sleep(250);
		assertNull(cache.get("token"));
	}

	@Test
	public void holdsAsManyEntriesAsGivenAndDropsTheOldest() {
		TimeBasedLRUCache cache = new TimeBasedLRUCache(2);
		cache.add("a", 1);
		cache.add("b", 2);
		// a is both the first added and, after reading a then b, the least recently read, so
		// adding c at capacity 2 evicts a under either rule.
		assertEquals(1, cache.get("a"));
		assertEquals(2, cache.get("b"));
		cache.add("c", 3);
		assertNull(cache.get("a"));
		assertEquals(3, cache.get("c"));
	}
}
