/*
 * Growable last-in-first-out stack of primitive ints backed by an array. top indexes the newest
 * element and is -1 when empty, so size is top + 1, and push, pop and peek all work from that one
 * index.
 */
package com.valsalia.global;

public final class IntStack
{
    private int[] items;
    /**
     * index of top item
     */
    private int top;
    
    public IntStack() {
        this(10);
    }
    
    public IntStack(final int initialSize) {
        this.items = new int[initialSize];
        this.top = -1;
    }
    
    public int pop() {
        if (this.top >= 0) {
            return this.items[this.top--];
        }
        throw new ArrayIndexOutOfBoundsException("stack underflow");
    }
    
    public int peek() {
        if (this.top >= 0) {
            return this.items[this.top];
        }
        throw new ArrayIndexOutOfBoundsException("stack underflow");
    }

    public boolean isEmpty() {
    	return top<0;
    }
    
    public void push(final int n) {
        // When the array is full, push doubles its capacity. Math.max lifts a zero-length array
        // (new IntStack(0)) to 1 so the first push still fits.
        if (this.top + 1 < this.items.length) {
            this.items[++this.top] = n;
        }
        else {
            this.resize(Math.max(1, this.items.length * 2));
            this.items[++this.top] = n;
        }
    }
    
    public void resize(final int newsize) {
        if (newsize != this.items.length) {
            final int[] newitems = new int[newsize];
            System.arraycopy(this.items, 0, newitems, 0, Math.min(this.items.length, newsize));
            this.items = newitems;
        }
    }
    
    /**
     * clear the stack
     */
    public void clear() {
        // Only the index is reset; the old values stay in the array until they are overwritten.
        this.top = -1;
    }
    
    public int size() {
        return this.top + 1;
    }
}
