package com.valsalia.global;

/**
 * Hash table with optional case-insensitive String keys,
 * without serialization and without iterators.
 */
public class ObjectHashTable {
    /**
     * Upper-case mapping of the first 256 characters, used by
     * case-insensitive hashing.
     */
    private static int[] UPPER_CASE_TABLE = new int[256];

    static {
        // Precomputed so the common Latin-1 case skips Character.toUpperCase.
        for (char ch = 0; ch < 256; ch++) {
            UPPER_CASE_TABLE[ch] = Character.toUpperCase(ch);
        }
    }

    protected transient HashNode2[] buckets;

    protected transient int count;

    protected int threshold;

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
     * set to buckets.length - 1, for (hash and mask)
     */
    protected int indexMask;

    private Object lastKey = null;
    private int lastHash = 0;

    /**
     * Hashes equal under equalsIgnoreCase must match, so strings are upper-cased per char before
     * mixing.
     */
    protected static final int hashOf(Object key, boolean ignoreCase) {
        if (key instanceof String) {
            if (ignoreCase) {
                String str = (String) key;
                int h = 0;
                int len = str.length();
                // Samples from index 1 in steps of 1+len/5, e.g. length 10 reads 1, 3, 5, 7, 9;
                // one-char strings hash to 0.
                int skip = 1 + len / 5; // samples about 5 chars
                for (int i = 1; i < len; i += skip) {
                    char ch = str.charAt(i);
                    h = 31 * h + (ch < 256 ? UPPER_CASE_TABLE[ch] : Character.toUpperCase(ch));
                }
                return h;
            } else {
                return key.hashCode();
            }
        } else if (key instanceof byte[]) {
            // Arrays hash by content so equal byte keys land in the same bucket.
            return hashBytes((byte[]) key);
        } else {
            return key == null ? 0 : key.hashCode();
        }
    }

    protected static final boolean keysEqual(Object key1, Object key2, boolean ignoreCase) {
        if (key1 == key2) {
            return true;
        }
        if (ignoreCase  &&  key1 instanceof String  &&  key2 instanceof String) {
            return ((String) key1).equalsIgnoreCase((String) key2);
        }

        // Non-string or case-sensitive keys compare through SqlValueConverter, not equals.
        return SqlValueConverter.valuesEqual(key1, key2);
    }

    private static final int hashBytes(byte[] bytes) {
        int hashCode = 0;
        for (int i = 0; i < bytes.length; i++) {
            hashCode = 31 * hashCode + (bytes[i] & 0xFF); 
        }
        return hashCode;
    }   

    /**
     * Returns the number of keys in this hashtable.
     */
    public synchronized int size() {
        return count;
    }


    public ObjectHashTable(int initialCapacity, float loadFactor, boolean ignoreCase) {

        // Negative asks for the default 11; zero becomes 1 so the mask and array stay usable.
        if (initialCapacity < 0) {
            initialCapacity = 11;
        } else if (initialCapacity == 0) {
            initialCapacity = 1;
        }

        this.initialCapacity = initialCapacity; // remember
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            loadFactor = 0.75f;
        }

        this.loadFactor = loadFactor;
        buckets = new HashNode2[initialCapacity];
        // Indexes use hash & indexMask, so with a capacity like 11 the mask 10 reaches only some
        // buckets; put, get and remove must share this rule.
        indexMask = buckets.length - 1;
        threshold = (int) (initialCapacity * loadFactor);
        this.ignoreCase = ignoreCase;

    }

    public ObjectHashTable(int initialCapacity, boolean ignoreCase) {
        this(initialCapacity, 0.75f, ignoreCase);
    }

    public ObjectHashTable() {
        this(11, 0.75f, false);
    }

    public ObjectHashTable(int initialCapacity) {
        this(initialCapacity, 0.75f, false);
    }

    public ObjectHashTable(int initialCapacity, float loadFactor) {
        this(initialCapacity, loadFactor, false);
    }


    /**
     * Rehashes the contents of the hashtable into a hashtable with a larger
     * capacity. This method is called automatically when the number of keys
     * in the hashtable exceeds this hashtable's capacity and load factor.
     */
    private void rehash() {
        int oldCapacity = this.buckets.length;
        HashNode2[] oldMap = this.buckets;

        // Grows to 2n+1, e.g. 11 to 23; threshold follows, 23*0.75 = 17.
        int newCapacity = oldCapacity * 2 + 1;
        HashNode2[] newMap = new HashNode2[newCapacity];
        this.threshold = (int) (newCapacity * loadFactor);
        this.buckets = newMap;
        indexMask = buckets.length - 1;

        // Nodes are relinked, not copied, so existing node references stay valid.
        for (int i = oldCapacity; i-- > 0; ) {
            for (HashNode2 oldEntry = oldMap[i]; oldEntry != null; ) {
                HashNode2 newEntry = oldEntry;
                oldEntry = oldEntry.next;
                int index = newEntry.hash & indexMask;
                newEntry.next = newMap[index];
                newMap[index] = newEntry;
            }
        }
    }

    /**
     * Maps the specified
     * <code>key</code> to the specified
     * <code>value</code> in this hashtable.
     * <p/>
     * <p>The value can be retrieved by calling the
     * <code>get</code> method with a key that is equal to the original key.
     *
     * @param key   the hashtable key
     * @param value the value
     * @return the previous value to which the key was mapped in the hashtable,
     *         or <code>null</code> if it had none.
     */
    public synchronized Object put(Object key, Object value) {
        // Makes sure the key is not already in the hashtable.
        int hash = cachedHash(key);
        int index = hash & indexMask;
        for (HashNode2 node = buckets[index]; node != null; node = node.next) {
            if (node.hash == hash && keysEqual(node.key, key, ignoreCase)) {
                Object prev = node.value;
                node.value = value;
                return prev;
            }
        }

        // Checked only after the key was not found, so replacing a value never grows the table.
        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();
            // The mask changed in rehash, so the bucket must be recomputed before inserting.
            index = hash & indexMask;
        }



        HashNode2 e = new HashNode2(hash, key, value, buckets[index]);
        buckets[index] = e;
        count++;

        return null;
    }

    /**
     * Adds the mapping only if the key is absent.
     *
     * @return the value already mapped to the key, or <code>null</code>
     *         if the mapping was added.
     */
    public synchronized Object putIfAbsent(Object key, Object value) {
        // Makes sure the key is not already in the hashtable.
        int hash = cachedHash(key);
        int index = hash & indexMask;

        for (HashNode2 node = buckets[index]; node != null; node = node.next) {
            if (node.hash == hash && keysEqual(node.key, key, ignoreCase)) {
                return node.value;
            }
        }

        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();
            index = hash & indexMask;
        }

        HashNode2 e = new HashNode2(hash, key, value,
                buckets[index]);
        buckets[index] = e;
        count++;

        return null;
    }

    /**
     * copy all objects by reference
     * @param t
     */
    public synchronized void putAll(ObjectHashTable t) {
        // Shares keys and values with t; entries already here are overwritten.
        for (int i = 0; i < t.buckets.length; i++) {
            for (HashNode2 node = t.buckets[i]; node != null; node = node.next) {
                this.put(node.key, node.value);
            }
        }
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public synchronized void clear() {
        if (count > 0) {
            int i = buckets.length;
            while (--i >= 0) {
                buckets[i] = null;
            }
            count = 0;
        }
    }

    /**
     * Remembers the last key by identity, saving rehashing when the same object is used again. Not
     * thread-safe outside the synchronized callers.
     */
    private int cachedHash(Object key) {
        if (key != lastKey) {
            lastKey = key;
            lastHash = hashOf(key, ignoreCase);
        }

        return lastHash;
    }

    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     *
     * @param key a key in the hashtable.
     * @return the value to which the key is mapped in this hashtable;
     *         <code>null</code> if the key is not mapped to any value in
     *         this hashtable.
     */
    public synchronized Object get(Object key) {
        if (count > 0) {
            int hash = cachedHash(key);
            int index = hash & indexMask;
            for (HashNode2 e = buckets[index]; e != null; e = e.next) {
                if (e.hash == hash && keysEqual(e.key, key, ignoreCase)) {
                    // With ignoreCase the stored key is swapped for the caller's spelling, so
                    // keys() can return a different case later.
                    if (ignoreCase && (e.key != key) && (e.key instanceof String)) {
                        e.key = key;
                    }
                    return e.value;
                }
            }
        }

        return null;
    }

    /**
     * Returns a key mapped to the given value, or <code>null</code>.
     * @param value
     * @return
     */
    public synchronized Object keyOf(Object value) {
        // Linear scan; with several matching values the one returned depends on bucket order.
        HashNode2 prev;
        for (int i = 0; i < buckets.length; i++) {
            prev = null;
            for (HashNode2 node = buckets[i]; node != null; node = node.next) {
                if (keysEqual(node.value, value, ignoreCase)) {
                    return node.key;
                }
                prev = node;
            }
        }
        return null;
    }

    /**
     * Tests if the specified object is a key in this hashtable.
     *
     * @param key possible key.
     * @return <code>true</code> if and only if the specified object is
     *         a key in this hashtable; <code>false</code> otherwise.
     */
    public synchronized boolean containsKey(Object key) {
        if (count > 0) {
            int hash = cachedHash(key);
            int index = hash & indexMask;
            for (HashNode2 e = buckets[index]; e != null; e = e.next) {
                if (e.hash == hash && keysEqual(e.key, key, ignoreCase)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the key (and its corresponding value) from this hashtable.
     * This method does nothing if the key is not in the hashtable.
     *
     * @param key the key that needs to be removed.
     * @return the value to which the key had been mapped in this hashtable,
     *         or <code>null</code> if the key did not have a mapping.
     */
    public synchronized Object remove(Object key) {
        if (count > 0) {
            int hash = cachedHash(key);
            int index = hash & indexMask;
            HashNode2 node = buckets[index];
            HashNode2 prev = null;

            while (node != null) {
                if (node.hash == hash && keysEqual(node.key, key, ignoreCase)) {
                    if (prev != null) {
                        prev.next = node.next;
                    } else {
                        buckets[index] = node.next; // update head
                    }
                    count--;

                    Object value = node.value;
                    // Nulls the value so a leftover node reference does not hold it.
                    node.value = null;
                    return value;
                }
                prev = node;
                node = node.next;
            }
        }

        return null;
    }

    public synchronized Object[] values() {

        // Sized from count, so count must match the number of chained nodes.
        Object[] values = new Object[count];
        if (count > 0) {
            for (int i = 0, offset = 0; i < buckets.length; i++) {
                for (HashNode2 node = buckets[i]; node != null; node = node.next) {
                    values[offset++] = node.value;
                }
            }
        }
        return values;
    }

    public synchronized Object[] keys() {

        Object[] keys = new Object[count];
        if (count > 0) {
            for (int i = 0, offset = 0; i < buckets.length; i++) {
                for (HashNode2 node = buckets[i]; node != null; node = node.next) {
                    keys[offset++] = node.key;
                }
            }
        }
        return keys;
    }


}
