/*
 * Bucket chain node holding a key's precomputed hash, key, value and the next node in the same
 * bucket.
 */
package com.valsalia.global;

class HashNode2 {

    protected int hash;
    protected Object key;
    protected Object value;
    protected HashNode2 next;

    protected HashNode2(int hash, Object key, Object value, HashNode2 next) {


        this.hash = hash;
        this.key = key;
        this.value = value;
        this.next = next;       // link to link head.


    }


}
