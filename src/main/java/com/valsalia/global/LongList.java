/*
 * Growable list of primitive longs. data is the backing array and size counts its live prefix, so
 * data.length is only the capacity. add and insert call grow first. getData returns the backing
 * array itself, whose length can exceed size, while toArray passes data with 0 and size to
 * ArrayUtil.copyLongs.
 */
package com.valsalia.global;

public class LongList
{
	public int getSize(){
		return size;
	}
    private transient int size;
    private transient long[] data;
    public long[] getData() {
    	return this.data;
    }
    public LongList(final int initcap) {
        this.data = new long[initcap];
    }
    
    public synchronized long get(final int index) {
        this.checkIndex(index);
        return this.data[index];
    }
    
    private void checkIndex(final int index) {
        // get rejects any index outside 0..size-1, even one that fits the backing array.
        if (index >= this.size || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
        }
    }
    
    public synchronized void set(final int index, final long value) {
        this.data[index] = value;
    }
    
    public synchronized void add(final long value) {
        this.grow(this.size + 1);
        this.data[this.size++] = value;
    }
    
    public synchronized void insert(final int index, final long value) {
        this.grow(this.size + 1);
        // Shifts data[index..size-1] one slot right to open the gap; grow has already made room
        // for it.
        System.arraycopy(this.data, index, this.data, index + 1, this.size - index);
        this.data[index] = value;
        ++this.size;
    }
    
    public synchronized void truncate(final int newsize) {
        if (newsize < this.size) {
            this.size = newsize;
        }
    }
    
    private void grow(final int minsize) {
        final int datasize = this.data.length;
        if (minsize > datasize) {
            // Example: capacity 4 grows to 4*3/2+1 = 7, and capacity 0 grows to 1. If that is
            // still below minsize, minsize is used.
            int newsize = datasize * 3 / 2 + 1;
            if (newsize < minsize) {
                newsize = minsize;
            }
            final long[] newdata = new long[newsize];
            System.arraycopy(this.data, 0, newdata, 0, this.size);
            this.data = newdata;
        }
    }
    
    public synchronized long[] toArray() {
        return ArrayUtil.copyLongs(this.data, 0, this.size);
    }
}
