/*
 * Collects live counters for an object pool: objects busy, free and initializing, a created-object
 * count, and running totals of transactions and busy time. Pool code calls the increment and
 * decrement methods as objects change state. Each counter is atomic, so concurrent updates are not
 * lost, but reading several counters together means separate reads that may come from different
 * moments. toJSON turns one such reading plus the configured maximum into a JSON object.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ObjectPoolStats
{
    /**
     * poolMax caps getMaxObjects and is the total from which getNotCreatedObjects subtracts.
     */
    private final int poolMax;
    private final int poolMin;
    
    //Use atomic integers for keeping track of pool numbers
    private volatile AtomicInteger maxObjectCount = new AtomicInteger(0);
    private volatile AtomicInteger busyCount = new AtomicInteger(0);
    private volatile AtomicInteger freeCount = new AtomicInteger(0);
    private volatile AtomicInteger initializingCount = new AtomicInteger(0);
    //use atomic longs
    private final AtomicLong transactionCount = new AtomicLong(0);
    private final AtomicLong totalBusyTime = new AtomicLong(0);
    
    /**
     * Seven keys; toJSON maps each statistic to a fixed index, so the array order must stay in
     * step with it.
     */
    private static final String jsonKeys[] = new String[] {decode(""), decode(""), 
                                                           decode(""), decode(""), 
                                                           decode(""), decode(""), 
                                                           decode("")};
    
    // Reverses the XOR masking applied to embedded string literals
    private static String decode(String text)
    {
        char[] chars = text.toCharArray();
        for ( int index = 0; index < chars.length; index++ )
        {
            int mask;
            // The five masks repeat by index modulo 5: index 5 uses 74 again and index 8 uses 61.
            switch ( index % 5 )
            {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 3;
                    break;
                case 3:
                    mask = 61;
                    break;
                default:
                    mask = 83;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
    
    public ObjectPoolStats(int minimum, int maximum)
    {
        this.poolMax = maximum;
        this.poolMin = minimum;
    }
    
    public int getMaxObjects()
    {
        // Clamped to poolMax: with poolMax 10 after 12 increments this returns 10.
        if ( maxObjectCount.get() >= poolMax ) 
        {
            return poolMax;
        }
        return maxObjectCount.get();
    }
    
    public int getBusyObjects()
    {
        return busyCount.get();
    }
    
    public int getFreeObjects()
    {
        return freeCount.get();
    }
    
    public int getInitializingObjects()
    {
        return initializingCount.get();
    }
    
    public int getNotCreatedObjects()
    {
        // Example: poolMax 10 with 3 busy, 4 free and 1 initializing gives 2; a sum above the
        // maximum would go negative and is reported as 0.
        int val = poolMax - (busyCount.get() +freeCount.get() +initializingCount.get() );
        if ( val < 0 ) 
        {
            val = 0;
        }
        return val;
    }
    
    public long getTransactions()
    {
        return transactionCount.get();
    }
    
    public long getTotalBusyTime()
    {
       return totalBusyTime.get();
    }
    
    public int incrementBusyObjects()
    {
         return busyCount.incrementAndGet();
    }
    
    public int incrementMaxObjects()
    {
        return maxObjectCount.incrementAndGet();
    }
    
    public int decrementBusyObjects()
    {
         return busyCount.decrementAndGet();
    }
    
    public int incrementFreeObjects()
    {
         return freeCount.incrementAndGet();
    }
    
    public int decrementFreeObjects()
    {
         return freeCount.decrementAndGet();
    }
    
    public int incrementInitializingObjects()
    {
         return initializingCount.incrementAndGet();
    }
    
    public int decrementInitializingObjects()
    {
         return initializingCount.decrementAndGet();
    }
    
    /**
     * Adds the given amount rather than one, so a caller can record several transactions in one
     * call.
     */
    public long incrementInvocationCount(long value)
    {
         return transactionCount.addAndGet(value); 
    }
    
    public long incrementInvocationTime(long value)
    {
         return totalBusyTime.addAndGet(value);
    }
    
    public JSONObject toJSON()
    {
        // Reports poolMax directly rather than getMaxObjects, and each getter below is a separate
        // read.
        return new JSONObject()
                                    .put(jsonKeys[1], poolMax)
                                    .put(jsonKeys[3], getFreeObjects() )
                                    .put(jsonKeys[4], getBusyObjects() )
                                    .put(jsonKeys[2], getInitializingObjects() )
                                    .put(jsonKeys[6], getNotCreatedObjects() )
                                    .put(jsonKeys[0], getTransactions() )
                                    .put(jsonKeys[5], getTotalBusyTime() );
     }
}
