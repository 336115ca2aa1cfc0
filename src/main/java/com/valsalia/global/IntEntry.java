package com.valsalia.global;

/**
 * Chain node for IntHashtable buckets; next links the following entry in the same bucket.
 */
class IntEntry {

    /**
     * Only the int key is kept; unlike IntHashNode there is no separate hash field.
     */
    protected int key;
    protected Object value;
    protected IntEntry next;

    /**
     * The value is stored as given and the chain link is set once here.
     */
    protected IntEntry(int key, Object value, IntEntry next) {
        this.key = key;
        this.value = value;
        this.next = next;
    }

}
