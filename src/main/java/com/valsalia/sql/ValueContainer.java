package com.valsalia.sql;

/**
 * The row ids one owner has collected, as a list or as a bit set. CountingVector keeps them
 * sorted by owner.
 */
public abstract class ValueContainer {

    public Object owner;

    protected ValueContainer(Object owner) {
        this.owner = owner;
    }

    /**
     * Adds a row id.
     */
    public abstract void setLength(int rowId);

    /**
     * Removes a row id.
     */
    public abstract void writeLength(int rowId);

    /**
     * Orders containers by their owner, which must be Comparable with key.
     */
    public int compareTo(Object key) {
        // The owner must be Comparable, or this cast throws ClassCastException. The sorted order
        // of containers rests on this comparison.
        return ((Comparable) owner).compareTo(key);
    }
}
