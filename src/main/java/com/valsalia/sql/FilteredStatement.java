/*
 * A CachedRecordSet that, once a RowFilter is set, lets that filter adjust row counts, emptiness,
 * merged positions, refreshed rows and row values before the superclass runs. attach registers the
 * statement with the OpenTable. onClose and onReset detach from the filter, clear it and register
 * with the table again.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.Operators;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IntList;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

public class FilteredStatement extends CachedRecordSet {
  
    /**
     * Stays null until setFilter is called, and is set back to null by onClose and onReset.
     */
    private RowFilter filter;
 
    public FilteredStatement(TransactionContext owner, String schema,
            QualifiedName name, int openMode, FileOptions buffer) {
        super(owner, schema, name, openMode, buffer);
    }

    public void attach(TableHandle table) {
        super.attach(table);
        ((OpenTable) table).registerFilter(this);
    }
    
    protected void setFilter (RowFilter filter) {
        this.filter = filter;
    }
    
    protected int getCachedRowCount(boolean checkAppendedRows)
    throws SQLException {
        // With any filter, even an empty one, the filter's count replaces the superclass count and
        // checkAppendedRows is ignored.
        return filter == null
            ? super.getCachedRowCount(checkAppendedRows)
            : filter.getRowCount();
    }
    
    protected boolean isEmpty() {
        // The statement is empty only if the superclass is empty and the filter is absent or
        // empty.
        return super.isEmpty() && (filter == null || filter.isEmpty());
    }

    protected RowSet mergeRecords(RowSet rows, CursorState checker,
            ColumnRef col, int funcId, String ownerName)
    throws SQLException {
        if (filter != null && !filter.isEmpty()) {
            IntList actualPositions = new IntList(rows.getStart());
            // debug stays true only if no position is dropped and no key row is added; only then
            // is the original rows object passed on.
            boolean debug = true;
            // Resetting first makes the walk start from the first row; for a BitSetCursor that is
            // position 0.
            rows.reset();
            while(rows.advance()) {
                int pos = rows.getPosition();
                // The test is strictly greater, so with a filter count of 10 position 10 is kept
                // and position 11 is dropped.
                if (pos > filter.getRowCount()) {
                    debug = false;
                    continue;
                }
                // A position that has an entry in filter.records is dropped here.
                if (filter.records.get(pos) != null) {
                    debug = false;
                    continue;
                }
                actualPositions.add(rows.getPosition());
            }
            Record scan;
            for (int i = 0; i < filter.keys.size(); i ++) {
                scan = (Record) filter.keys.get(i);
                // Only key records whose value the table does not contain are loaded into the
                // checker and tested against col.
                if (!getTable().containsRow(scan.value)) {
                    loadRecordInto(checker, scan);
                    if (Operators.evaluateBoolean(col, 32, ownerName)) {
                        debug = false;
                        // A record that passes is added by its key, after the positions kept
                        // above.
                        actualPositions.add(scan.key);
                    }
                }
            }
            if (debug == false) {
                // The replacement keeps the original name and flags but lists only the collected
                // positions.
                rows = new DerivedRowSet(rows.name,
                        actualPositions, rows.flags);
            }
        }
        return super.mergeRecords(rows, checker, col, funcId, ownerName);
    }

    protected void refreshKeys(CursorState checker) throws SQLException {
        if (filter != null && !filter.isEmpty()) {
            boolean[] deletedKeys = null;
            int i, j;
            Record record;
            // For each filled row, a filter record replaces the row's values; ids above the filter
            // count are marked for removal.
            for (i = 0; i < checker.filled; i++) {
                record = (Record) filter.records.get(checker.rowIds[i]);
                if (record != null) {
                    checker.setRow(i, record.value);
                }
                if (checker.rowIds[i] > filter.getRowCount()) {
                    if (deletedKeys == null) {
                        // The marker array is allocated only when the first id to remove is found.
                        deletedKeys = new boolean[checker.filled];
                    }
                    deletedKeys[i] = true;
                }
            }
            if (deletedKeys != null) {
                // i reads and j writes, so kept rows move down in order. For example, ids
                // [1,20,3,25] with count 10 leave [1,3] and filled becomes 2.
                for (i = j = 0; i < checker.filled; i ++) {
                    if (!deletedKeys[i]) {
                        if (j != i) {
                            checker.setRow(j, checker.values2[i]);
                            checker.rowIds[j] = checker.rowIds[i];
                        }
                        j ++;
                    }
                }
                checker.filled = j;
            }
        }
        super.refreshKeys(checker);
    }
    
    public Object[] getRowValues(int pos, Object[] values)
    throws SQLException {
        if (filter != null && !filter.isEmpty()) {
            Record record = (Record) filter.records.get(pos);
            if (record != null) {
                // The array returned by ArrayUtil.copyObjects replaces the caller's values and is
                // what super.getRowValues receives.
                values = ArrayUtil.copyObjects(record.value);
            }
        }
        return super.getRowValues(pos, values);
    }

    public void onClose() {
        super.onClose();
        if (filter != null) {
            filter.detach(this);
            filter = null;
            try {
                // Any SQLException from getTable or registerFilter is dropped, so closing always
                // finishes.
                getTable().registerFilter(this);
            } catch (SQLException e) {
                // ignored
            }
        }
        
    }
    
    public void onReset() {
        super.onReset();
        if (filter != null) {
            filter.detach(this);
            filter = null;
            try {
                // Same as onClose: the filter is detached and cleared, and failures to register
                // again are ignored.
                getTable().registerFilter(this);
            } catch (SQLException e) {
                // ignored
            }
        }
    }
}
