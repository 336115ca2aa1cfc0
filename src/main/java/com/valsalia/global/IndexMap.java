package com.valsalia.global;

/**
 * Hash table from keys to int values, without serialization and
 * without iterators. A missing key reads as Integer.MIN_VALUE.
 */
public class IndexMap {

    private transient IntHashNode[] buckets;

    private transient int count;

    private int threshold;

    private float loadFactor;

    /**
     * the capacity this table was created with
     */
    private transient int initialCapacity;

    /**
     * for case insensitive
     */
    private boolean ignoreCase;

    /**
     * Returns the number of keys in this hashtable.
     */
    public synchronized int size() {
        return count;
    }

    /**
     * Same capacity and load factor defaults as ObjectHashTable, but buckets are chosen with
     * modulo.
     */
    public IndexMap(int initialCapacity, float loadFactor, boolean ignoreCase) {

        if (initialCapacity < 0) {
            initialCapacity = 11;
        } else if (initialCapacity == 0) {
            initialCapacity = 1;
        }

        this.initialCapacity = initialCapacity;
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            loadFactor = 0.75f;
        }

        this.loadFactor = loadFactor;
        buckets = new IntHashNode[initialCapacity];
        threshold = (int) (initialCapacity * loadFactor);

        this.ignoreCase = ignoreCase;
    }

    public IndexMap(int initialCapacity, boolean ignoreCase) {
        this(initialCapacity, 0.75f, ignoreCase);
    }

    public IndexMap(int initialCapacity) {
        this(initialCapacity, 0.75f, false);
    }

    /**
     * Rehashes the contents of the hashtable into a hashtable with a larger
     * capacity. This method is called automatically when the number of keys
     * in the hashtable exceeds this hashtable's capacity and load factor.
     */
    private void rehash() {
        int         oldCapacity = this.buckets.length;
        IntHashNode[] oldMap = this.buckets;

        int         newCapacity = oldCapacity * 2 + 1;
        IntHashNode[] newMap = new IntHashNode[newCapacity];
        this.threshold = (int) (newCapacity * loadFactor);
        this.buckets = newMap;

        for (int i = oldCapacity; i-- > 0;) {
            for (IntHashNode oldEntry = oldMap[i]; oldEntry != null; ) {
                IntHashNode newEntry = oldEntry;
                oldEntry = oldEntry.next;

                // Clearing the sign bit keeps the remainder non-negative for negative hashes, e.g.
                // -7 becomes 2147483641.
                int idx = (newEntry.hash & 0x7FFFFFFF) % newCapacity;
                newEntry.next = newMap[idx];
                newMap[idx] = newEntry;
            }
        }
    }

    /**
     * Returns the old value, or Integer.MIN_VALUE if the key was new, so a stored MIN_VALUE looks
     * like absent.
     */
    public synchronized int put(Object key, int value) {
        // Makes sure the key is not already in the hashtable.
        int hash = computeHash(key);
        int index = (hash & 0x7FFFFFFF) % buckets.length;

        for (IntHashNode e = buckets[index]; e != null; e = e.next) {

            if (e.hash == hash &&
                ObjectHashTable.keysEqual(e.key, key, ignoreCase)) {

                int old = e.value;
                e.value = value;
                return old;
            }
        }

        // Rehash only on insert of a new key; the index is recomputed because the bucket count
        // changed.
        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            index = (hash & 0x7FFFFFFF) % buckets.length;
        }

        IntHashNode e = new IntHashNode(hash, key, value,
                                          buckets[index]);
        buckets[index] = e; // head
        count++;

        return Integer.MIN_VALUE;
    }

    public synchronized int putIfAbsent(Object key, int value) {

        int hash = computeHash(key);
        int index = (hash & 0x7FFFFFFF) % buckets.length;

        for (IntHashNode e = buckets[index]; e != null; e = e.next) {
            if (e.hash == hash &&
                ObjectHashTable.keysEqual(e.key, key, ignoreCase)) {
                return e.value;
            }
        }
        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            index = (hash & 0x7FFFFFFF) % buckets.length;
        }

        IntHashNode e = new IntHashNode(hash, key, value,
                                          buckets[index]);
        buckets[index] = e; // head
        count++;

        return Integer.MIN_VALUE;
    }



    private Object lastKey = null;
    private int lastHash = 0;
    /**
     * Identity cache of the last hash, as in ObjectHashTable; relies on the synchronized callers.
     */
    private int computeHash(Object key) {
    
        if (key != lastKey) {
            lastKey = key;
           lastHash = ObjectHashTable.hashOf(key, ignoreCase);
        }

        return lastHash;
    
    }
    /**
     * Returns the value to which the specified key is mapped in this hashtable,
     * or Integer.MIN_VALUE if no values are mapped to this key.
     *
     * @param key a key in the hashtable.
     * @return the value to which the key is mapped in this hashtable;
     *         or Integer.MIN_VALUE if the key is not mapped to any value in
     *         this hashtable.
     */
    public synchronized int get(Object key) {

        if (count > 0) {
            int hash = computeHash(key);
            int index = (hash & 0x7FFFFFFF) % buckets.length;

            for (IntHashNode e = buckets[index]; e != null; e = e.next) {
                if (e.hash == hash &&
                    ObjectHashTable.keysEqual(e.key, key, ignoreCase)) {
                    if (ignoreCase && (e.key != key) &&
                        (e.key instanceof String)) {
                        e.key = key;
                    }
                    return e.value;
                }
            }
        }

        return Integer.MIN_VALUE;
    }


    /**
     * Unlike get, does not test count first; on an empty table it just finds nothing.
     */
    public synchronized int remove(Object key) {
        int hash = computeHash(key);
        int index = (hash & 0x7FFFFFFF) % buckets.length;
        IntHashNode e = buckets[index];
        IntHashNode prev = null;

        while (e != null) {

            if (e.hash == hash &&
                ObjectHashTable.keysEqual(e.key, key, ignoreCase)) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    buckets[index] = e.next; // update head
                }
                count--;

                int value = e.value;
                return value;
            }
            prev = e;
            e = e.next;
        }

        return Integer.MIN_VALUE;
    }

    public synchronized Object[] keys() {

        Object[] keys = new Object[count];
        if (count > 0) {
            for (int i = 0, offset = 0; i < buckets.length; i++) {
                IntHashNode e = buckets[i];
                while (e != null) {
                    keys[offset++] = e.key;
                    e = e.next;
                }
            }
        }
        return keys;
    }

    public synchronized int[] values() {

        int[] values = new int[count];
        if (count > 0) {
            for (int i = 0, offset = 0; i < buckets.length; i++) {
                IntHashNode e = buckets[i];
                while (e != null) {
                    values[offset++] = e.value;
                    e = e.next;
                }
            }
        }
        return values;
    }


    /**
     * Each stored value must be a valid index into values, e.g. value 3 becomes values[3]; a
     * larger one throws mid-way and leaves some entries changed.
     */
    public synchronized void remapValues(int[] values) {
        for (int i = 0; i < buckets.length; i++) {
            IntHashNode e = buckets[i];
            while (e != null) {
                e.value = values[e.value];
                e = e.next;
            }
        }
    }

    /**
     * Entries from t replace values of equal keys already present.
     */
    public synchronized void putAll(IndexMap t) {
        for (int i = 0; i < t.buckets.length; i++) {
            IntHashNode e = t.buckets[i];
            while (e != null) {
                put(e.key, e.value);
                e = e.next;
            }
        }
    }

    /**
     * free all entries, but lock this hashtable object during deleting.
     */

    public synchronized void clear() {

        if (count > 0) {
            for (int i = buckets.length; --i >= 0; ) {
                buckets[i] = null;
            }
            count = 0;
        }
    }

}
