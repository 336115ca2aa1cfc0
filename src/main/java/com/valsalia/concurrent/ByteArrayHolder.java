/*
 * Holds a byte array in a ListNode subclass, so the array can be passed and linked wherever a
 * ListNode is accepted.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ListNode;

class ByteArrayHolder extends ListNode
{
    byte[] data;
    
    protected ByteArrayHolder(byte[] data)
    {
        this.data = data;
    }
}
