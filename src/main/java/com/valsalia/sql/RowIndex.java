/*
 * Keeps KeyedEntry items in a list with a lazily built map from each byte key to its list
 * position, so lookups need no scan once the map exists; every method is synchronized on the
 * instance.
 */
package com.valsalia.sql;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IndexMap;
import com.valsalia.global.ObjectArrayList;

class RowIndex {

    protected ObjectArrayList entries = new ObjectArrayList();

    private IndexMap index = new IndexMap(16);

    private boolean built;

    protected synchronized int indexOf(byte[] v) {
        if (built == false) {
            // The map is rebuilt from the full list on the first lookup after a remove, or on the
            // very first lookup.
            built = true;
            index.clear();
            for (int i = 0; i < entries.size(); i++) {
                index.put(((KeyedEntry) entries.get(i)).key, i);
            }
        }

        return index.get(v);
    }

    protected synchronized KeyedEntry find(byte[] key) {
        int row = indexOf(key);

        // A negative index means no entry has that key.
        return row >= 0 ? (KeyedEntry) entries.get(row) : null;
    }

    protected synchronized void add(KeyedEntry em) {
        if (built) {
            // The new entry's position is its index before the add, which is the current list
            // size.
            index.put(em.key, entries.size());
        }
        entries.add(em);
    }

    protected synchronized KeyedEntry remove(byte[] key) {
        if (built) {
            int pos = index.get(key);

            if (pos >= 0) {
                // Removing from the list shifts every later position down by one, so the map is
                // marked stale and rebuilt on the next lookup.
                built = false;
                return (KeyedEntry) entries.removeAt(pos);
            }
        } else {

            // Before the map is built, the list is scanned and a match is removed from it.
            for (int i = 0; i < entries.size(); i++) {
                KeyedEntry em = (KeyedEntry) entries.get(i);

                if (ArrayUtil.compareBytes(em.key, key) == 0) {
                    return (KeyedEntry) entries.removeAt(i);
                }
            }
        }

        return null;
    }

    protected synchronized void clear() {
        entries.clear();
        index.clear();
    }
}
