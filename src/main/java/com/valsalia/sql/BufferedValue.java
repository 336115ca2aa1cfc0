/*
 * Keeps a value together with a list of ints that starts with the constructor's length; setLength
 * appends an entry and writeLength removes a matching one. The static helpers fill an IntList from
 * either a RowIdSet's bit set or a BufferedValue's list: copyTo takes all entries, appendTo only
 * the first. Any other ValueContainer makes the cast throw.
 */
package com.valsalia.sql;

import com.valsalia.global.IntList;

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
        buffer.removeValue(paramInt);
    }

    public static final void copyTo(final IntList list, final ValueContainer other) {
        if ((other instanceof RowIdSet))
            ((RowIdSet) other).idSet.forEachSetBit(list);
        else
            list.addAll(((BufferedValue) other).buffer);
    }

    public static final void appendTo(final IntList list, final ValueContainer other) {
        if ((other instanceof RowIdSet))
            ((RowIdSet) other).idSet.visitFirstSetBit(list);
        else
            list.addFirstOf(((BufferedValue) other).buffer);
    }
}
