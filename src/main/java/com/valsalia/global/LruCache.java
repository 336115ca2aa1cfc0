package com.valsalia.global;

/**
 * A hash table that holds at most a given number of entries: when a put goes beyond that
 * number, the entry used least recently is dropped. Reading an entry or putting it again counts
 * as a use.
 */
public class LruCache extends ObjectHashTable {
    private final int maxSize;

    private final boolean ignoreCase;

    /**
     * The keys, least recently used first.
     */
    private final ObjectArrayList order = new ObjectArrayList();

    public LruCache(int maxSize) {
        this(maxSize, false);
    }

    /**
     * @param maxSize the most entries kept
     * @param ignoreCase whether String keys match regardless of case
     */
    public LruCache(int maxSize, boolean ignoreCase) {
        super(maxSize, ignoreCase);
        this.maxSize = maxSize;
        this.ignoreCase = ignoreCase;
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        Object prev = super.put(key, value);
        // Touching after the put makes the key most recent even when it replaced a value, so the
        // key just put is evicted only when maxSize is 0 or less.
        touch(key);
        // order.removeAt(0) is the least recently used key; a put adds at most one key, so
        // normally one entry is dropped.
        while (order.size() > maxSize) {
            super.remove(order.removeAt(0));
        }
        return prev;
    }

    @Override
    public synchronized Object get(Object key) {
        Object value = super.get(key);
        if (value != null) {
            touch(key);
        }
        return value;
    }

    /**
     * Returns the value of the key; when the key has none, the given value is put under it and
     * null is returned, so the caller that gets null knows it filled the entry.
     */
    public synchronized Object get(Object key, Object absentValue) {
        // This calls this class's get, so a hit counts as a use.
        Object value = get(key);
        if (value == null) {
            put(key, absentValue);
        }
        return value;
    }

    @Override
    public synchronized Object remove(Object key) {
        // The key leaves the order list and the table under the same lock, so the two never
        // disagree for other callers.
        forget(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        // Both the order list and the table are emptied, keeping the two in step.
        order.clear();
        super.clear();
    }

    /**
     * Moves the key to the most recently used end.
     */
    private void touch(Object key) {
        forget(key);
        order.add(key);
    }

    private void forget(Object key) {
        // Searching from the most recent end; the scan is linear in the entry count, so every get
        // and put costs time in proportion to the size.
        for (int i = order.size() - 1; i >= 0; i--) {
            // The same ignoreCase flag the table was built with, so order holds exactly one slot
            // per table key.
            if (keysEqual(order.get(i), key, ignoreCase)) {
                order.removeAt(i);
                return;
            }
        }
    }
}
