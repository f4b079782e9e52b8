/*
 * A size-bounded cache in which entries also expire a fixed time after they were stored. A
 * LinkedHashMap in access order evicts the least recently used entry once the limit is exceeded.
 * Expiry is checked only in get, which drops stale entries as it meets them. All mutating and
 * reading methods are synchronized on the instance.
 */
package com.esri.arcgis.discovery.security.manager;

import java.util.LinkedHashMap;
import java.util.Map;

public class TimeBasedLRUCache {
	
	/**
	 * Read only at construction; changing it later does not resize the map.
	 */
	protected int MAX_ENTRIES = 100;
	protected LruMap<String,TimeStampCache> cache =null;
	
	/**
	 * 60*10*1000 = 600,000 ms.
	 */
	protected static final int DEFAULT_CACHE_EXPIRATION_TIME = 60*10*1000; // 10 min
	
	private long cacheExpirationTime = DEFAULT_CACHE_EXPIRATION_TIME;
	
	public TimeBasedLRUCache(){
		cache =  new LruMap<String,TimeStampCache>(MAX_ENTRIES);
	}
	
	public TimeBasedLRUCache(int LRU_entries){
		MAX_ENTRIES = LRU_entries; 
		cache =  new LruMap<String,TimeStampCache>(MAX_ENTRIES);
	}


	public long getCacheExpirationTime() {
		return cacheExpirationTime;
	}


	/**
	 * Expiry is checked at read time, so a new value also applies to entries already stored.
	 */
	public void setCacheExpirationTime(long CacheExpirationTime) {
		this.cacheExpirationTime = CacheExpirationTime;
	}
	
	

	/**
	 * Putting an existing key replaces the entry and restarts its expiry clock.
	 */
	public synchronized void add(String key, Object object) {
		cache.put(key, new TimeStampCache(object,System.currentTimeMillis()));
	}

    public synchronized void remove(String key) {
        cache.remove(key);
    }

    public synchronized void clear() {
        cache.clear();
    }
    
    public synchronized Object get(String key){
    	TimeStampCache objinCache = cache.get(key);
    	if (objinCache == null){    		
    		return null;
    	}
    	else{
    		// With an entry added at t=1,000 and the default expiry, it is returned up to
    		// t=601,000 inclusive.
    		if( ( objinCache.getTimestamp() + cacheExpirationTime ) >= System.currentTimeMillis()) {
    		  return objinCache.getObject();
    		}else{
    			// If object not valid then remove from Cache
    			cache.remove(key);
    		}
    	}
    	return null;
    }
	
	
	protected class TimeStampCache{
		
		public TimeStampCache(Object object, long timestamp) {
			this.object = object;
			this.timestamp = timestamp;
		}

		Object object =null;
		long timestamp;
		
		public Object getObject() {
			return object;
		}
		public void setObject(Object object) {
			this.object = object;
		}
		public long getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
	}
	
	
	private class LruMap<K, V> extends LinkedHashMap<K, V> {
			
			private int maxEntries;
			static final long serialVersionUID = 1;
	
			public LruMap(int maxCapacity) {
				// For 100 entries the capacity is 143, and 143*0.7 ≈ 100.1, so the map holds its
				// maximum without rehashing. The true flag orders entries by access, so get also
				// refreshes recency.
				super(maxCapacity * 10 / 7 + 1, 0.7f, true);
				this.maxEntries = maxCapacity;
			}
	
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> mapEntry) {
				// Checked after each insert, so the size never stays above maxEntries.
				return size() > maxEntries;
			}
		}

}
