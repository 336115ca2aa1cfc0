/*
 * Chain node for long-keyed buckets; CountingCache walks and unlinks these through next.
 */
package com.valsalia.global;

class LongNode {

    protected long key;
    protected Object value;
    protected LongNode next;

    protected LongNode(long key, Object value, LongNode next) {


        this.key = key;
        this.value = value;
        this.next = next;


    }


}
