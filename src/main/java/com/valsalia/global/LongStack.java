/*
 * Array-backed last-in-first-out stack of primitive longs, with top at -1 when empty. It matches
 * IntStack except that it has no peek or isEmpty.
 */
package com.valsalia.global;

public final class LongStack
{
    private long[] items;
    private int top;
    
    public LongStack() {
        this(10);
    }
    
    public LongStack(final int n) {
        this.items = new long[n];
        this.top = -1;
    }
    
    public long pop() {
        if (this.top >= 0) {
            return this.items[this.top--];
        }
        throw new ArrayIndexOutOfBoundsException("stack underflow");
    }
    
    public void push(final long n) {
        if (this.top + 1 < this.items.length) {
            this.items[++this.top] = n;
        }
        else {
            // When the array is full, push doubles its capacity. Math.max lifts a zero-length
            // array to 1 so the push still fits.
            this.resize(Math.max(1, this.items.length * 2));
            this.items[++this.top] = n;
        }
    }
    
    public void resize(final int newsize) {
        if (newsize != this.items.length) {
            final long[] newitems = new long[newsize];
            System.arraycopy(this.items, 0, newitems, 0, Math.min(this.items.length, newsize));
            this.items = newitems;
        }
    }
    
    public void clear() {
        // Only top is reset; the array keeps its capacity.
        this.top = -1;
    }
    
    public int size() {
        return this.top + 1;
    }
}
