package com.valsalia.global;

/**
 * Chain node for IndexMap buckets; like HashNode2 but the value is an int.
 */
class IntHashNode {

    /**
     * The key's hash, stored beside the key so it need not be computed again from key.
     */
    protected int hash;
    protected Object key;
    /**
     * A plain int, so the value needs no boxing.
     */
    protected int value;
    protected IntHashNode next;

    protected IntHashNode(int hash, Object key, int value, IntHashNode next) {
        this.hash = hash;
        this.key = key;
        this.value = value;
        this.next = next;
    }

}
