/*
 * Doubly linked node with an item, prev and next links, plus IntHolder's inherited value.
 */
package com.valsalia.global;

public class ListNode extends IntHolder {

    Object item;
    ListNode prev;
    ListNode next;

    protected ListNode() {
    }

    ListNode(Object e, ListNode p, ListNode n) {
        item = e;
        prev = p;
        next = n;
    }

}
