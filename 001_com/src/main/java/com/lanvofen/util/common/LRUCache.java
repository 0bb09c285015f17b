package com.lanvofen.util.common;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/**
 * Implements a basic LRU cache extending Hashtable for
 * maintaining references.
 */
public class LRUCache extends Hashtable {

    // The max size of the cache
    private int maxSize = 10;

    // Expiry time in millis
    private long expiryMillis = 0;

    /**
     * Set only when a positive expiry is given; timestamps stay empty otherwise.
     */
    private boolean timed = false;

    // For sorting in order
    private LinkedList recency = new LinkedList();

    // Tracks item insertion times
    private Map timestamps = new HashMap();

    /**
     * Contructs a LRU cache with default max size 10.
     */
    public LRUCache() {
    }

    /**
     * Contructs a LRU cache with the specified capacity.
     */
    public LRUCache(int maxSize) {
        super();
        this.maxSize = maxSize;
    }

    /**
     * Contructs this time-based LRU cache with specified size and
     * expiration in seconds.  If the cache item reaches the specified
     * expiry time in seconds, it will be removed.  Otherwise, the item
     * will be removed when it is the oldest to be evicted.
     */
    public LRUCache(int maxSize, int expirySeconds) {
        super();
        this.maxSize = maxSize;
        if (expirySeconds > 0) {
            this.timed = true;
            // Seconds become milliseconds: 30 gives 30000. Zero or negative leaves the cache
            // untimed.
            this.expiryMillis = expirySeconds * 1000;
        }
    }

    /**
     * Returns an item from the cache and updates its access order for LRU eviction.
     */
    @Override
    public synchronized Object get(Object key) {
        if (containsKey(key)) {
            if (timed) {
                Long timestamp = (Long) timestamps.get(key);
                // Age is measured from the last put, not the last get; an entry exactly
                // expiryMillis old still counts as live.
                if (timestamp == null || (System.currentTimeMillis() - timestamp) > expiryMillis) {
                    // An expired hit costs a full sweep and returns null, as for a missing key.
                    remove(key);
                    // Find and remove other expired items
                    evictExpired();
                    return null;
                }
            }
            //update counters
            if (!recency.getFirst().equals(key)) {
                recency.remove(key);
                recency.addFirst(key);
            }
            return super.get(key);
        }
        return null;
    }

    /**
     * Walks the list of cache items looking for expired ones
     * and removes them.
     */
    private void evictExpired() {
        long now = System.currentTimeMillis();
        // A copy is walked because remove edits recency during the loop.
        LinkedList copy = new LinkedList(recency);
        for (Object key : copy) {
            Long timestamp = (Long) timestamps.get(key);
            if (timestamp == null || (now - timestamp) > expiryMillis) {
                remove(key);
            }
        }
    }

    /**
     * Puts an item into the cache and removes the least recently used if at maxSize.
     */
    @Override
    public synchronized Object put(Object key, Object value) {
        if (timed) {
            // Expired entries go first so they are evicted before live ones.
            evictExpired();
        }
        // Evicts from the tail until a slot is free; with maxSize 3 and three keys held, the least
        // recently used goes.
        while (recency.size() >= maxSize) {
            Object last = recency.removeLast();
            timestamps.remove(last);
            super.remove(last);
        }
        // A key already present is moved to the front, not added twice.
        recency.remove(key);
        recency.addFirst(key);
        if (timed) {
            timestamps.put(key, System.currentTimeMillis());
        }
        return super.put(key, value);
    }

    /**
     * Removes an item from the cache.
     */
    @Override
    public synchronized Object remove(Object key) {
        // Expiry goes through here so the order list, timestamps and table stay in step.
        recency.remove(key);
        timestamps.remove(key);
        return super.remove(key);
    }

    /**
     * Clears out the cache.
     */
    @Override
    public synchronized void clear() {
        recency.clear();
        timestamps.clear();
        super.clear();
    }
}
