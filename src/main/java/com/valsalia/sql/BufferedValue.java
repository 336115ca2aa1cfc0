package com.valsalia.sql;

import com.valsalia.global.IntList;
import com.valsalia.global.IntSequence;

/**
 * Keeps a list of lengths; the constructor's length is always the first entry.
 */
public class BufferedValue extends ValueContainer {
    IntList buffer = new IntList();

    public BufferedValue(final Object value, final int length) {
        super(value);
        buffer.add(length);
    }

    @Override
    public void setLength(int paramInt) {
        buffer.add(paramInt);
    }

    @Override
    public void writeLength(int paramInt) {
        // Removes the entry equal to the given value rather than writing anything out.
        buffer.removeValue(paramInt);
    }

    /**
     * Any container that is not a RowIdSet must be a BufferedValue, or the cast throws
     * ClassCastException.
     */
    public static final void copyTo(final IntList list, final ValueContainer other) {
        if ((other instanceof RowIdSet))
            ((RowIdSet) other).idSet.copyInto(list);
        else
            list.addAll(((BufferedValue) other).buffer);
    }

    public static final void appendTo(final IntList list, final ValueContainer other) {
        if ((other instanceof RowIdSet))
            ((RowIdSet) other).idSet.appendInto((IntSequence) list);
        else
            list.addFirstOf(((BufferedValue) other).buffer);
    }
}
