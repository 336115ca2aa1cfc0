package com.valsalia.sql;

import com.valsalia.global.IntHashtable;
import com.valsalia.global.ObjectArrayList;

import java.sql.SQLException;

/**
 * The rows of a table as repeatable-read cursors saw them when they started: the row count then,
 * and each row other sessions changed or removed since, kept with its values from before. A
 * filter serves the cursors attached to it until the last one detaches.
 */
public class RowFilter {

    private ObjectArrayList cursors = new ObjectArrayList();

    /**
     * Fixed when the filter is made; detaching all cursors does not change it.
     */
    private int rowCount;

    /**
     * The kept rows in the order they were kept.
     */
    protected ObjectArrayList keys = new ObjectArrayList();

    /**
     * The kept rows by row number.
     */
    protected IntHashtable records = new IntHashtable();

    public RowFilter(int rowCount) {
        this.rowCount = rowCount;
    }

    protected int getRowCount() {
        return rowCount;
    }

    protected boolean isEmpty() {
        // keys and records change only together under the keys lock, so they always hold the same
        // rows.
        synchronized (keys) {
            return keys.size() == 0;
        }
    }

    protected void attach(FilteredStatement cursor) {
        synchronized (cursors) {
            cursors.add(cursor);
        }
    }

    /**
     * Keeps a row as it was before another session changed it; a row kept once keeps its first
     * values.
     */
    protected void keep(Record record) {
        synchronized (keys) {
            // Looked up by row number; a second keep of the same row is ignored, so the values
            // from before its first change remain.
            if (records.get(record.key) == null) {
                keys.add(record);
                records.put(record.key, record);
            }
        }
    }

    protected void detach(FilteredStatement cursor) {
        synchronized (cursors) {
            // When the last cursor detaches, all kept rows are dropped, and a later attach starts
            // with none.
            cursors.remove(cursor);
            if (cursors.size() == 0) {
                // The lock order is cursors, then keys; keep takes only keys, so the two cannot
                // wait on each other.
                synchronized (keys) {
                    keys.clear();
                    records.clear();
                }
            }
        }
    }
}
