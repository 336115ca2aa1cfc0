/*
 * Synchronized chained hash table keyed by primitive long with Object values. put, get,
 * containsKey and remove all pick a bucket as the key's low 31 bits modulo the bucket count, then
 * walk that bucket's singly linked LongNode chain comparing keys with ==. put calls rehash once
 * count reaches threshold, which grows the table to 2n+1 buckets and relinks every node. values
 * and keys both walk buckets in array order, then chain order, so the two arrays line up index for
 * index when nothing changes between the calls.
 */
package com.valsalia.global;

public class LongHashMap
{
    protected transient LongNode[] buckets;
    protected transient int count;
    private int threshold;
    private float loadFactor;
    private transient int capacity;
    
    public synchronized int getCount() {
        return this.count;
    }
    
    /**
     * A negative capacity falls back to 11 and zero to 1, so the modulo in put never divides by
     * zero. A non-positive or NaN load factor becomes 0.75. Example: capacity 11 with factor 0.75
     * gives threshold (int)8.25 = 8.
     */
    public LongHashMap(int initialCapacity, final float loadFactor) {
        if (initialCapacity < 0) {
            initialCapacity = 11;
        }
        else if (initialCapacity == 0) {
            initialCapacity = 1;
        }
        this.capacity = initialCapacity;
        if (loadFactor <= 0.0f || Float.isNaN(loadFactor)) {
            this.loadFactor=0.75f;
        }
        else {
            this.loadFactor = loadFactor;
        }
        this.buckets = new LongNode[initialCapacity];
        this.threshold = (int)(initialCapacity * this.loadFactor);
    }
    
    public LongHashMap(final int initialCapacity) {
        this(initialCapacity, 0.75f);
    }
    
    public LongHashMap() {
    	this(11, 0.75f);
    }
    
    private void rehash() {
        final int oldCapacity = this.buckets.length;
        final LongNode[] oldEntries = this.buckets;
        // Growth is to an odd size: 11 buckets become 23, then 47. Each node's bucket is
        // recomputed because the modulo changes.
        final int newCapacity = oldCapacity * 2 + 1;
        final LongNode[] newEntries = new LongNode[newCapacity];
        this.threshold = (int)(newCapacity * this.loadFactor);
        this.buckets = newEntries;
        int i = oldCapacity;
        while (i-- > 0) {
            LongNode entry = oldEntries[i];
            while (entry != null) {
                final LongNode old = entry;
                entry = entry.next;
                // only the low 31 bits of the key select the bucket
                final int index = (int)(old.key & 0x7fffffffL) % newCapacity;
                // Each node is pushed onto the head of its new chain and the node objects are
                // reused, so the order within a bucket can reverse.
                old.next = newEntries[index];
                newEntries[index] = old;
            }
        }
    }
    
    public synchronized Object put(final long key, final Object value) {
        int index = (int)(key & 0x7fffffffL) % this.buckets.length;
        for (LongNode e = this.buckets[index]; e != null; e = e.next) {
            if (e.key == key) {
                final Object oldValue = e.value;
                e.value = value;
                return oldValue;
            }
        }
        // The size check runs only after the scan finds no existing key, so replacing a value
        // never rehashes. The index must be recomputed after rehash because the bucket count has
        // changed. Example: with 11 buckets the 9th distinct key sees count 8 >= 8 and grows the
        // table to 23 buckets with threshold 17.
        if (this.count >= this.threshold) {
            this.rehash();
            index = (int)(key & 0x7fffffffL) % this.buckets.length;
        }
        // New nodes go to the head of the chain.
        final LongNode e = new LongNode(key, value, this.buckets[index]);
        this.buckets[index] = e;
        ++this.count;
        return null;
    }
    
    /**
     * Copies go through put, so keys already present take ht's values, and this map may rehash
     * partway through.
     */
    public synchronized void putAll(final LongHashMap ht) {
        for (int i = 0; i < ht.buckets.length; ++i) {
            LongNode e = ht.buckets[i];
            while (e != null) {
                this.put(e.key, e.value);
                e = e.next;
            }
        }
    }
    
    public synchronized void clear() {
        if (this.count > 0) {
            int i = this.buckets.length;
            while (--i >= 0) {
                this.buckets[i] = null;
            }
            this.count = 0;
        }
    }
    
    public synchronized boolean containsKey(final long key) {
        final int index = (int)(key & 0x7fffffffL) % this.buckets.length;
        for (LongNode e = this.buckets[index]; e != null; e = e.next) {
            if (e.key == key) {
                return true;
            }
        }
        return false;
    }
    
    public synchronized Object get(final long key) {
        final int index = (int)(key & 0x7fffffffL) % this.buckets.length;
        for (LongNode e = this.buckets[index]; e != null; e = e.next) {
            if (e.key == key) {
                return e.value;
            }
        }
        return null;
    }
    
    public synchronized Object remove(final long key) {
        final int index = (int)(key & 0x7fffffffL) % this.buckets.length;
        LongNode e = this.buckets[index];
        LongNode prev = null;
        while (e != null) {
            if (e.key == key) {
                if (prev != null) {
                    prev.next = e.next;
                }
                else {
                    this.buckets[index] = e.next;
                }
                --this.count;
                final Object value = e.value;
                // The value is cleared on the unlinked node, which drops the map's reference
                // before the value is returned.
                e.value = null;
                return value;
            }
            prev = e;
            e = e.next;
        }
        return null;
    }
    
    public synchronized Object[] values() {
        // The array is sized from count, giving exactly one slot per stored entry.
        final Object[] values = new Object[this.count];
        if (this.count > 0) {
            int index = 0;
            for (int i = 0; i < this.buckets.length; ++i) {
                LongNode e = this.buckets[i];
                while (e != null) {
                    values[index++] = e.value;
                    e = e.next;
                }
            }
        }
        return values;
    }
    
    public synchronized long[] keys() {
        final long[] values = new long[this.count];
        if (this.count > 0) {
            int index = 0;
            for (int i = 0; i < this.buckets.length; ++i) {
                LongNode e = this.buckets[i];
                while (e != null) {
                    values[index++] = e.key;
                    e = e.next;
                }
            }
        }
        return values;
    }
}
