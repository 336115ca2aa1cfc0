/*
 * Keeps a singly linked first-in, first-out chain of ChainedDataAccess nodes through their next
 * fields. append links a node after the tail, and removeFirst detaches the head and clears its
 * next link. An empty chain has both ends null, and removeFirst then returns null.
 */
package com.valsalia.concurrent;

class ChainList
{
    protected ChainedDataAccess head;
    protected ChainedDataAccess tail;

    ChainList()
    {
        this.head = (ChainedDataAccess)null;
        this.tail = (ChainedDataAccess)null;
    }

    protected void append(ChainedDataAccess node)
    {
        if (this.tail == null)
        {
            this.tail = node;
            this.head = node;
        }
        else
        {
            this.tail.next = node;
            this.tail = node;
        }
    }

    protected ChainedDataAccess removeFirst()
    {
        if (this.head == null)
        {
            return null;
        }
        else
        {
            ChainedDataAccess node = this.head;
            this.head = node.next;

            if (this.head == null)
            {
                this.tail = (ChainedDataAccess)null;
            }

            node.next = (ChainedDataAccess)null;
            return node;
        }
    }
}
