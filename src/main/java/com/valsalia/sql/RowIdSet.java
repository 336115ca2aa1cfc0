/*
 * A ValueContainer that stores row ids in an IntBitSet of the given length, filled either from a
 * BufferedValue's IntList or from one initial id. setLength adds the given id and writeLength
 * clears it. addAllTo and retainIn apply a container's ids to another bit set. They take the set
 * directly from a RowIdSet or otherwise treat the container as a BufferedValue and use its buffer.
 */
package com.valsalia.sql;

import com.valsalia.global.IntBitSet;
import com.valsalia.global.IntList;

public class RowIdSet extends ValueContainer {
	IntBitSet idSet;

    public RowIdSet(BufferedValue src, int length) {
        super(src.owner);
        idSet = new IntBitSet(length);
        IntList buffer = src.buffer;
        int size = buffer.allocate();
        // Indexes run from size-1 down to 0, each resolved through the buffer; with a size of 0
        // nothing is added.
        for(int i = size - 1; i >= 0; i --) 
            idSet.add(buffer.resolve(i));
    }

    public RowIdSet(Object owner, int initialRowId, int length) {
        super(owner);
        idSet = new IntBitSet(length);
        idSet.add(initialRowId);
    }

    public void setLength(int rowId) {
	    idSet.add(rowId);
	}

    public void writeLength(int rowId) {
        idSet.clear(rowId);
    }

    public static final void addAllTo(IntBitSet bitSet, ValueContainer src) {
        // Any container that is not a RowIdSet is cast to BufferedValue, so other kinds throw
        // ClassCastException.
        if(src instanceof RowIdSet) 
            bitSet.or(((RowIdSet) src).idSet);
        else 
            bitSet.setIndices(((BufferedValue) src).buffer);
    }

    public static final void retainIn(IntBitSet bitSet, ValueContainer src) {
        // The same cast rule applies here as in addAllTo.
        if(src instanceof RowIdSet)
            ((RowIdSet)src).idSet.visitFirstSetBit(bitSet);
        else
            bitSet.setFirstIndex(((BufferedValue) src).buffer);
    }
}
