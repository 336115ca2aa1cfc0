/*
 * Hash key made of an owner object and an index, with the owner compared by identity and the
 * position value left out of both equality and hashing.
 */
package com.valsalia.global;

class PositionKey {
    protected Evictable owner;
    protected int index;
    protected int position;

    protected PositionKey(Evictable owner, int index, int position) {
        this.owner = owner;
        this.index = index;
        this.position = position;
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof PositionKey ) {
            PositionKey other = (PositionKey)obj;
            // Owners are compared by identity; hashCode is overridden to match this equals.
            return (owner == other.owner) && (index == other.index);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner) * 31 + index;
    }
}
