package com.valsalia.sql;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntList;

/**
 * A set of row ids selected from one table, as the index lookups of a condition give it and as
 * TableHandle caches it under its key. The set is walked from reset on: advance (or hasNext, or
 * next) steps to the following row, getPosition (or nextRowId) is the id of the row reached and
 * current the same id as key bytes. The subclasses hold the ids as a list, a bit set or a list of
 * key bytes.
 */
public abstract class RowSet {

    /**
     * The cache key of the set.
     */
    public String name;

    public int flags;

    /**
     * Set when the set was built from rows that may change, so it must not be cached.
     */
    public boolean uncacheable;

    /**
     * How often the cached set was used since the cache was last pruned.
     */
    public int useCount;

    protected int count;

    /**
     * -1 stands before the first row; the first advance moves to 0.
     */
    protected int position = -1;

    protected RowSet(String name, int flags, int size) {
        this.name = name;
        this.flags = flags;
        this.count = size;
    }

    public int size() {
        return count;
    }

    public int rowCount() {
        return size();
    }

    /**
     * Bytes the ids take, as charged to the table's cache.
     */
    public int byteSize() {
        // Four bytes per id: 100 ids charge 400 bytes.
        return size() << 2;
    }

    public int memorySize() {
        return byteSize();
    }

    /**
     * Capacity to reserve for a copy of the ids.
     */
    public int getStart() {
        return size();
    }

    public void reset() {
        position = -1;
    }

    public boolean advance() {
        // The position moves even past the end, so advance keeps returning false until reset.
        return ++position < size();
    }

    public boolean hasNext() {
        return advance();
    }

    public boolean next() {
        return advance();
    }

    /**
     * The row id at the current position.
     */
    protected int computeSize() {
        // Here the id is the position itself, so this base set stands for the ids 0 to size - 1.
        return position;
    }

    protected int getPosition() {
        return computeSize();
    }

    public int nextRowId() {
        return getPosition();
    }

    public byte[] current() {
        // The same id, as the key bytes ByteUtil.intToBytes gives.
        return ByteUtil.intToBytes(getPosition());
    }

    /**
     * Adds every id of the set to the list, in order.
     */
    protected void applyTo(IntList list) {
        // Resetting before and after leaves the set ready for a fresh walk, but any walk in
        // progress is lost.
        reset();
        while (advance()) {
            list.add(getPosition());
        }
        reset();
    }

    public void copyTo(IntList list) {
        applyTo(list);
    }

    public void addRowIdsTo(IntList list) {
        applyTo(list);
    }

    /**
     * The number of rows limit allows from the set; 0 or less means all of them.
     */
    protected static int rowRange(RowSet set, int limit) {
        int size = set.size();
        // With size 50, a limit of 0 or 80 gives 50, and a limit of 20 gives 20.
        return limit <= 0 || limit > size ? size : limit;
    }

    public ResultRows openRow(int limit) {
        // The list holds the whole set; the limit only caps the count ResultRows reports.
        IntList ids = new IntList(size());
        applyTo(ids);
        return new ResultRows(ids, true, rowRange(this, limit));
    }

    public ResultRows cellAt(int limit) {
        return openRow(limit);
    }

    /**
     * The rows of the set, at most limit of them, as a query reads them.
     */
    public ResultRows toRows(int limit) {
        return cellAt(limit);
    }
}
