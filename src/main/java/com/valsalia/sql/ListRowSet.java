package com.valsalia.sql;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntList;
import com.valsalia.paradox.ByteArrayList;

/**
 * Row set over row ids held as key bytes, as tables that address rows by row id bytes give them.
 */
public class ListRowSet extends RowSet {

    public ByteArrayList ids;

    public ListRowSet(String name, ByteArrayList ids, int flags) {
        // The size handed to the base is the key count at construction.
        super(name, flags, ids.getSize());
        this.ids = ids;
    }

    @Override
    public int size() {
        return ids.getSize();
    }

    @Override
    public int byteSize() {
        int bytes = 0;
        for (int i = 0; i < ids.getSize(); i++) {
            // Each key counts its own length plus 4 bytes, so three 8-byte keys give 36.
            bytes += ids.get(i).length + 4;
        }
        return bytes;
    }

    @Override
    public byte[] current() {
        return ids.get(position);
    }

    @Override
    protected int computeSize() {
        // The size is the current key's bytes read as an unsigned number.
        return ByteUtil.readUint(ids.get(position));
    }

    @Override
    protected void applyTo(IntList list) {
        for (int i = 0; i < ids.getSize(); i++) {
            // Each key is read as an unsigned row number and added in key order.
            list.add(ByteUtil.readUint(ids.get(i)));
        }
    }

    /**
     * Adds every key of the set to the list, in order.
     */
    public void copyTo(ByteArrayList list) {
        for (int i = 0; i < ids.getSize(); i++) {
            list.add(ids.get(i));
        }
    }

    /**
     * A sorted copy of the keys, to look keys up with indexOfBytes.
     */
    public ByteArrayList sortedKeys() {
        // The keys are sorted in a copy, so ids keeps the order that current and position rely on.
        ByteArrayList sorted = new ByteArrayList(ids);
        sorted.sort();
        return sorted;
    }
}
