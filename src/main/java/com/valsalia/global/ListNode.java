package com.valsalia.global;

/**
 * Node of a doubly linked list; prev and next are null at the ends.
 */
class ListNode {

    Object item;
    ListNode prev;
    ListNode next;

    ListNode(Object e, ListNode p, ListNode n) {
        item = e;
        prev = p;
        next = n;
    }

}
