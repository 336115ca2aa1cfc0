package com.valsalia.sql;

import com.valsalia.global.IntIntMap;
import com.valsalia.global.ObjectArrayList;

/**
 * Rows not stored yet, in the order they were added, found by their (negative) row number.
 */
public class TempRowStore {

    protected ObjectArrayList rows = new ObjectArrayList();

    /**
     * Maps a row id (the CacheKey's type) to its position in rows. It is valid only while
     * indexBuilt is true.
     */
    private IntIntMap index = new IntIntMap(16);

    private boolean indexBuilt;

    public synchronized int indexOf(int rowId) {
        if (!indexBuilt) {
            index.clear();
            for (int i = 0; i < rows.size(); i++) {
                index.put(((CacheKey) rows.get(i)).type, i);
            }
            indexBuilt = true;
        }
        int i = index.get(rowId);
        // Integer.MIN_VALUE is read as "no such row id".
        return i == Integer.MIN_VALUE ? -1 : i;
    }

    public synchronized CacheKey find(int rowId) {
        int i = indexOf(rowId);
        return i >= 0 ? (CacheKey) rows.get(i) : null;
    }

    /**
     * Takes the row out of the store; returns it, or null when it is not there.
     */
    public synchronized CacheKey get(int rowId) {
        int i = indexOf(rowId);
        if (i < 0) {
            return null;
        }
        // Removing a row shifts the positions of the rows after it, so the map is rebuilt on the
        // next lookup.
        indexBuilt = false;
        return (CacheKey) rows.removeAt(i);
    }

    public synchronized void add(CacheKey row) {
        // An appended row's position is the current size, so a built map stays valid without a
        // rebuild. With duplicate ids, the last one added wins.
        if (indexBuilt) {
            index.put(row.type, rows.size());
        }
        rows.add(row);
    }

    public synchronized void clear() {
        rows.clear();
        index.clear();
        indexBuilt = false;
    }
}
