/*
 * Keeps uncommitted row changes in memory on top of the stored rows of a table cursor, and merges
 * them into row lookups, row counts, filtered row sets and cursor movement. New rows have no
 * stored position yet, so they get negative temporary keys, handed out from nextTempKey downward,
 * and live in negativeRecords. Changed stored rows keep their positive keys and are held in
 * pendingRecords in arrival order, and in positiveRecords for lookup by key. When a temporary row
 * is later stored, cacheRecord drops it; in cache mode 1 it also maps the old key to the new one
 * in reverseIndex, so lookups and moves by the old key still resolve.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.aggregate.Operators;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

public class CachedRecordSet extends TableCursor {
    // records with temporary (negative) keys
    private EntryTable negativeRecords = new EntryTable();
    /**
     * Positive-key records in the order they were first added. clearAll, flushDirty and
     * mergeRecords walk this list, so its order sets the order in which rows are cleared, flushed
     * and merged.
     */
    private ObjectArrayList pendingRecords = new ObjectArrayList();
    /**
     * Looks up the same Record objects that pendingRecords holds, by positive key. Updates write
     * into that shared object, so the list and the table stay in step.
     */
    private IntHashtable positiveRecords = new IntHashtable();
    // maps a temporary key to the record number it was later stored under
    private IntIntMap reverseIndex = new IntIntMap(16);
    /**
     * Next temporary key to hand out. It starts at -1 and only nextTempKey() lowers it. It doubles
     * as the past-the-end row id in setRowEnd and as the exclusive lower bound of valid positions
     * in moveTo.
     */
    private int nextTempKey = -1;

    CachedRecordSet(TransactionContext context, String name, QualifiedName tableName, int type, FileOptions fileOptions) {
        super(context, name, tableName, type, fileOptions);
    }

    /**
     * Keys below zero go to the temporary table and the others go to the positive collections. If
     * a record with that key is already cached, it keeps its identity and only takes the new
     * value, so references to it from pendingRecords stay valid. The handler is then told of an
     * insert for type -77 or 73, an update with the record's old value for 76, and a delete for
     * 77; any other type sends no notice.
     */
    public void updateRecord(int type, Record record) throws SQLException {
        if (record.key < 0) {
            Record existing = this.negativeRecords.getEntry(record.key);
            if (existing != null) {
                existing.value = record.value;
            } else {
                this.negativeRecords.addEntry(record);
            }
        } else {
            Record existing = (Record) this.positiveRecords.get(record.key);
            if (existing != null) {
                existing.value = record.value;
            } else {
                // A positive key is appended only when it is not yet indexed, so pendingRecords
                // holds each positive key at most once.
                this.pendingRecords.add(record);
                this.positiveRecords.put(record.key, record);
            }
        }

        if (this.handler != null) {
            switch (type) {
                case -77:
                case 73:
                    this.handler.notifyInsert(record.key, record.value, this.request.mode, this.request.defaultCollation);
                    break;
                case 76:
                    this.handler.notifyUpdate(record.key, record.oldValue, record.value, this.request.mode, this.request.defaultCollation);
                    break;
                case 77:
                    this.handler.notifyDelete(record.key, record.oldValue, this.request.mode, this.request.defaultCollation);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * A temporary row is taken out of negativeRecords and reported as deleted. A positive row
     * stays in both collections and only takes the new value, reported as an update. mergeRecords
     * and flushDirty later check that value with getTable().isDeleted. A positive key that is not
     * cached is ignored.
     */
    public void removeRecord(Record batchResult) throws SQLException {
        if (batchResult.key < 0) {
            Record record = this.negativeRecords.removeEntry(batchResult.key);
            if (record != null && this.handler != null) {
                this.handler.notifyDelete(record.key, record.value, this.request.mode, this.request.defaultCollation);
            }
        } else {
            Record record = (Record) this.positiveRecords.get(batchResult.key);
            if (record != null) {
                if (this.handler != null) {
                    this.handler.notifyUpdate(record.key, record.value, batchResult.value, this.request.mode, this.request.defaultCollation);
                }

                record.value = batchResult.value;
            }
        }

    }

    /**
     * A cached record yields its values passed through ArrayUtil.copyObjects. A positive key that
     * is not cached returns the caller's values unchanged. A missing temporary key can be followed
     * through reverseIndex in cache mode 1, where Integer.MIN_VALUE means there is no mapping. For
     * example, if -3 was stored as row 12, the call is retried as getRowValues(12, values).
     * Otherwise an SQLException with code 393216 is thrown.
     */
    public Object[] getRowValues(int key, Object[] values) throws SQLException {
        Record record = key < 0 ? this.negativeRecords.getEntry(key) : (Record) this.positiveRecords.get(key);
        if (record == null) {
            if (key >= 0) {
                return values;
            }

            if (this.settings.cacheMode == 1) {
                int size = this.reverseIndex.get(key);
                if (size != Integer.MIN_VALUE) {
                    return this.getRowValues(size, values);
                }
            }

            // Reached only for a temporary key that neither negativeRecords nor reverseIndex
            // resolved.
            if (record == null) {
                throw SQLState.SQLException(new StringBuilder().append("Failed to go Record ").append(key).append(" of table ").append(this.getTableName()).toString(), 393216);
            }
        }

        return ArrayUtil.copyObjects(record.value);
    }

    @Override
    public int getRowCount(boolean exact) throws SQLException {
        // Temporary rows are counted after the stored rows, because positional movement numbers
        // them after the stored ones. With 10 stored rows and 2 temporary rows the count is 12.
        return this.getCachedRowCount(exact) + this.negativeRecords.entries.size();
    }

    /**
     * Removes the temporary row under key. If it was cached, the handler gets a delete for the
     * temporary entry, and in cache mode 1 reverseIndex remembers that key now lives at
     * batchResult.key. An unknown key changes nothing.
     */
    protected void cacheRecord(int key, Record batchResult) throws SQLException {
        Record record = this.negativeRecords.removeEntry(key);
        if (record != null) {
            if (this.handler != null) {
                this.handler.notifyDelete(record.key, record.value, this.request.mode, this.request.defaultCollation);
            }

            if (this.settings.cacheMode == 1) {
                this.reverseIndex.put(key, batchResult.key);
            }
        }

    }

    @Override
    public void onClose() {
        this.clearAll();
    }

    @Override
    public void onReset() {
        this.clearAll();
    }

    /**
     * Each cached row is handed to clearRow by key before its collection is emptied, because the
     * keys are read from those collections. Temporary rows come first, then positive rows, and the
     * handler is cleared last.
     */
    private void clearAll() {
        int i;
        for (i = 0; i < this.negativeRecords.entries.size(); ++i) {
            Record record = (Record) this.negativeRecords.entries.get(i);
            this.clearRow(record.key);
        }

        this.negativeRecords.clear();

        for (i = 0; i < this.pendingRecords.size(); ++i) {
            this.clearRow(((Record) this.pendingRecords.get(i)).key);
        }

        this.pendingRecords.clear();
        this.positiveRecords.clear();
        if (this.handler != null) {
            this.handler.clear();
        }

    }

    /**
     * Temporary rows are handled first, then positive rows. Rows whose value the table reports as
     * deleted are skipped. For each remaining row the handler entry is released and writer.store
     * is called with the loop index i, which restarts at 0 for the second list.
     */
    protected void flushDirty(RowWriter writer) throws SQLException {
        int i;
        for (i = 0; i < this.negativeRecords.entries.size(); ++i) {
            Record record = (Record) this.negativeRecords.entries.get(i);
            if (!this.getTable().isDeleted(record.value)) {
                this.handler.releaseEntry(record.key, record.value);
                writer.store(Operators.evaluate(writer.getValue(), this.request.mode, this.request.defaultCollation), i, this.request.defaultCollation);
            }
        }

        for (i = 0; i < this.pendingRecords.size(); ++i) {
            Record record = (Record) this.pendingRecords.get(i);
            if (!this.getTable().isDeleted(record.value)) {
                this.handler.releaseEntry(record.key, record.value);
                writer.store(Operators.evaluate(writer.getValue(), this.request.mode, this.request.defaultCollation), i, this.request.defaultCollation);
            }
        }

    }

    /**
     * Re-checks a cached positive record. The key drops to 0 if the value is deleted, if
     * rsd.condition is false, or if the expression's bytes from rsd.toBytes differ from
     * expressionStatement. For a key of 0, the handler fetches through a new writer and that
     * result is returned. A positive key that is not cached, and any negative key, is returned
     * unchanged without a fetch.
     */
    public int verifyRecord(int key, byte[] expressionStatement, Object accessLevel, TableRow tableRow, RowDescriptor rsd, int mode, String filter) throws SQLException {
        Object value = null;
        if (key > 0) {
            Record record = (Record) this.positiveRecords.get(key);
            if (record != null) {
                if (this.getTable().isDeleted(record.value)) {
                    key = 0;
                } else {
                    // The condition and the expression are evaluated right after setRow without
                    // being passed the row, so holding the lock keeps another thread from
                    // replacing the loaded row in between.
                    synchronized (tableRow) {
                        tableRow.setRow(record.key, record.value);
                        if (rsd.condition != null && !Operators.evaluateBoolean(rsd.condition, mode, filter)) {
                            key = 0;
                        } else {
                            value = Operators.evaluate(rsd.expression, mode, filter);
                        }
                    }

                    if (key > 0 && !ArrayUtil.equalBytes(rsd.toBytes(value, filter), expressionStatement)) {
                        key = 0;
                    }
                }
            }
        }

        if (key == 0) {
            RowWriter rowWriter = this.createWriter(rsd);
            key = this.handler.fetchRecord(rowWriter, accessLevel, this.request, this.request.defaultCollation);
        }

        return key;
    }

    /**
     * Puts record into slot 0 of the cursor state as the row that the following evaluateBoolean
     * call checks. mergeRecords first sets cursor 0 and filled 1 so that only this slot is in use.
     */
    protected static void loadRecordInto(CursorState CursorState, Record record) {
        CursorState.rowIds[0] = record.key;
        CursorState.setRow(0, record.value);
    }

    /**
     * Stored row count from the parent, without temporary rows. It is kept separate because
     * getRowCount in this class adds the temporary rows.
     */
    protected int getCachedRowCount(boolean exactMatch) throws SQLException {
        return super.getRowCount(exactMatch);
    }

    protected boolean isEmpty() {
        return this.pendingRecords.size() == 0 && this.negativeRecords.entries.size() == 0;
    }

    /**
     * With no cached changes the parent computes the rows. Otherwise the rows are filtered by the
     * first result column, narrowed by each further column while candidates remain, and projected
     * with the first column's projection.
     */
    @Override
    protected ResultRows computeRowSet(RowBuffer rowBuffer, Object[] columnNames, int[] resultColumns, int mode) throws SQLException {
        if (this.isEmpty()) {
            return super.computeRowSet(rowBuffer, columnNames, resultColumns, mode);
        } else {
            int top = 0;
            ColumnRef columnRef = (ColumnRef) columnNames[resultColumns[top]];
            RowSet candidateRouwSet = this.getFilteredRows(rowBuffer, columnRef, mode, true);
            int primaryKeyIndex = columnRef.columnIndex;

            for (++top; top < resultColumns.length && candidateRouwSet.size() != 0; ++top) {
                ColumnRef refCol = (ColumnRef) columnNames[resultColumns[top]];
                candidateRouwSet = this.intersectRows(primaryKeyIndex, rowBuffer, candidateRouwSet, refCol, mode);
            }

            return candidateRouwSet.toRows(columnRef.projection);
        }
    }

    /**
     * A set of 8 or fewer candidates is re-checked row by row through filterRows. A larger set is
     * combined with a freshly filtered set for refCol by RowSetOps, keyed on keyColumnIndex. Both
     * paths pass a null cursor name.
     */
    private final RowSet intersectRows(int keyColumnIndex, RowBuffer rowBuffer, RowSet CandidateRouwSet, ColumnRef refCol, int mode) throws SQLException {
        String CursorName = null;
        if (CandidateRouwSet.size() <= 8) {
            IntList scratchList = this.filterRows((ValueTable) rowBuffer, CandidateRouwSet, refCol, mode);
            return new DerivedRowSet(CursorName, scratchList, CandidateRouwSet.flags);
        }
        return RowSetOps.combineRowSets(CursorName, keyColumnIndex, CandidateRouwSet, this.getFilteredRows(rowBuffer, refCol, mode, true));
    }

    /**
     * Builds an id list sized to the candidate count. A candidate counts only if moveTo loads it
     * into one row, the table does not report it deleted, and refCol holds.
     */
    private IntList filterRows(ValueTable ValueTable, RowSet CandidateRouwSet, BinaryOperation refCol, int mode) throws SQLException {
        IntList scratchList = new IntList(CandidateRouwSet.size());
        CandidateRouwSet.reset();

        while (CandidateRouwSet.hasNext()) {
            if (this.moveTo(CandidateRouwSet.nextRowId(), ValueTable, 1) && !this.getTable().isDeleted(ValueTable.values2[0]) && Operators.evaluateBoolean(refCol, mode, this.filterExpression)) {
                scratchList.add(CandidateRouwSet.nextRowId());
            }
        }

        return scratchList;
    }

    /**
     * The parent's filtered set is overlaid with the cached changes. rowBuffer is cast to
     * CursorState, so it must be one.
     */
    @Override
    protected RowSet getFilteredRows(RowBuffer rowBuffer, ColumnRef newExpression, int mode, boolean keep) throws SQLException {
        RowSet CandidateRouwSet = super.getFilteredRows(rowBuffer, newExpression, mode, keep);
        CandidateRouwSet = this.mergeRecords(CandidateRouwSet, (CursorState) rowBuffer, newExpression, mode, this.filterExpression);
        return CandidateRouwSet;
    }

    /**
     * Adjusts the stored rows' filtered set for cached changes. A positive record that is deleted
     * or no longer matches is removed if it is in the set, and one that matches but is absent is
     * added. Matching temporary rows are then appended. For example, with the set [4,7,9], if
     * record 7 now fails and record 12 matches, position 1 is removed and 12 is added, giving
     * [4,9,12]. A negative position from IndexMap means the key is not in the set.
     */
    protected RowSet mergeRecords(RowSet CandidateRouwSet, CursorState CursorState, ColumnRef refCol, int mode, String filter) throws SQLException {
        if (this.pendingRecords.size() == 0 && this.negativeRecords.entries.size() == 0) {
            return CandidateRouwSet;
        }

        int i;
        Record record;
        CursorState.cursor=0;
        CursorState.filled=1;
        IntList scratchList = new IntList();
        IntList removeRows = new IntList();
        IntList addRows = new IntList();
        if (this.pendingRecords.size() > 0) {
            IntIntMap IndexMap;
            if (CandidateRouwSet instanceof DerivedRowSet) {
                DerivedRowSet DerivedRouwSet = (DerivedRowSet) CandidateRouwSet;
                IndexMap = DerivedRouwSet.getCache();
            } else {
                CandidateRouwSet.copyTo(scratchList);
                IndexMap = scratchList.toIndexMap();
            }

            for (i = 0; i < this.pendingRecords.size(); ++i) {
                record = (Record) this.pendingRecords.get(i);
                if (this.getTable().isDeleted(record.value)) {
                    int pos = IndexMap.get(record.key);
                    if (pos >= 0) {
                        removeRows.add(pos);
                    }
                } else {
                    loadRecordInto(CursorState, record);
                    if (Operators.evaluateBoolean(refCol, mode, filter)) {
                        if (IndexMap.get(record.key) < 0) {
                            addRows.add(record.key);
                        }
                    } else {
                        int pos = IndexMap.get(record.key);
                        if (pos >= 0) {
                            removeRows.add(pos);
                        }
                    }
                }
            }

            // No removals, no additions and no temporary rows means the original set is returned
            // as is.
            if (removeRows.allocate() == 0 && addRows.allocate() == 0 && this.negativeRecords.entries.size() == 0) {
                return CandidateRouwSet;
            }

            // scratchList is still empty when the positions came from the DerivedRowSet cache, so
            // the ids are copied only now that the list will be edited.
            if (scratchList.allocate() == 0) {
                CandidateRouwSet.copyTo(scratchList);
            }

            if (removeRows.allocate() > 0) {
                removeRows.sort();

                // Removal positions are sorted and removed from the highest down, so each removal
                // leaves the lower positions still to be removed in place.
                for (i = removeRows.allocate() - 1; i >= 0; --i) {
                    scratchList.removeAt(removeRows.resolve(i));
                }
            }

            if (addRows.allocate() > 0) {
                scratchList.addAll(addRows);
            }
        } else {
            // With no positive records only temporary rows can change the set, so the ids are
            // copied unchanged before those rows are appended.
            CandidateRouwSet.copyTo(scratchList);
        }

        if (this.negativeRecords.entries.size() > 0) {
            for (i = 0; i < this.negativeRecords.entries.size(); ++i) {
                record = (Record) this.negativeRecords.entries.get(i);
                if (!this.getTable().isDeleted(record.value)) {
                    loadRecordInto(CursorState, record);
                    if (Operators.evaluateBoolean(refCol, mode, filter)) {
                        scratchList.add(record.key);
                    }
                }
            }
        }

        return new DerivedRowSet(CandidateRouwSet.name, scratchList, CandidateRouwSet.flags);
    }

    /**
     * Returns the current key and lowers the field, giving -1, -2, -3 and so on. The field then
     * holds the first unused key.
     */
    public int nextTempKey() {
        return this.nextTempKey--;
    }

    @Override
    protected int getRowPos(ValueTable ValueTable) throws SQLException {
        return ((CursorState) ValueTable).rowIds[ValueTable.cursor];
    }

    /**
     * Row id 0 with no filled slots marks the position before the first row. moveTo(0) and
     * backward moves past the start end here.
     */
    @Override
    protected void resetRow(ValueTable ValueTable) throws SQLException {
        CursorState CursorState = (CursorState) ValueTable;
        CursorState.rowIds[0] = 0;
        CursorState.cursor = 0;
        CursorState.filled=0;
    }

    /**
     * Row id nextTempKey with no filled slots marks the position past the end. moveRow checks for
     * this id so it does not move on from it.
     */
    @Override
    protected void setRowEnd(ValueTable ValueTable) throws SQLException {
        CursorState CursorState = (CursorState) ValueTable;
        CursorState.rowIds[0] = this.nextTempKey;
        CursorState.cursor=0;
        CursorState.filled=0;
    }

    /**
     * Moves within the filled slots when the target is among them. Otherwise it derives the target
     * row id from the last filled id when moving forward, or the first when moving back, and calls
     * moveTo. Positive ids step arithmetically, and negative ids step through negativeRecords
     * order. For example, with ids 5, 6 and 7 filled, cursor 2 and offset 1, newCursor becomes 3,
     * then 3 - 2 = 1, and the target is 7 + 1 = 8.
     */
    @Override
    protected boolean moveRow(ValueTable ValueTable, int offset) throws SQLException {
        int newCursor;
        CursorState CursorState = (CursorState) ValueTable;
        // Before stepping one past the last row of the inexact stored count, the exact stored
        // count is requested.
        if (offset == 1 && this.getRowPos(ValueTable) >= 0 && (this.getRowPos(CursorState) + 1 == this.getCachedRowCount(false))) {
            this.getCachedRowCount(true);
        }

        newCursor = offset + CursorState.cursor;
        int i;
        if (newCursor >= 0 && newCursor < CursorState.filled) {
            CursorState.cursor = newCursor;
            i = CursorState.rowIds[CursorState.cursor];
            return true;
        } else {
            if (newCursor > 0) {
                if (CursorState.filled > 0) {
                    newCursor -= CursorState.filled - 1;
                    i = CursorState.rowIds[CursorState.filled - 1];
                } else {
                    i = CursorState.rowIds[0];
                }

                if (i == this.nextTempKey) {
                    this.setRowEnd(CursorState);
                    return false;
                }

                if (i >= 0) {
                    i += newCursor;
                    // A target past the total count, stored plus temporary, ends the cursor.
                    if (i > this.getRowCount(false)) {
                        this.setRowEnd(CursorState);
                        return false;
                    }

                    // Positions past the stored count map onto temporary entries: with 10 stored
                    // rows, position 11 is entry 0 and position 12 is entry 1.
                    if (i > this.getCachedRowCount(false)) {
                        i = ((Record) this.negativeRecords.entries.get(i - this.getCachedRowCount(false) - 1)).key;
                    }
                } else {
                    // A temporary id steps by its index in negativeRecords, and running past the
                    // last entry ends the cursor.
                    int index = this.negativeRecords.findIndex(i);
                    if (index >= 0) {
                        int next = newCursor + index;
                        if (next >= this.negativeRecords.entries.size()) {
                            this.setRowEnd(CursorState);
                            return false;
                        }

                        i = ((Record) this.negativeRecords.entries.get(next)).key;
                    } else {
                        boolean notFound = true;
                        // A temporary id no longer cached may still resolve through reverseIndex
                        // in cache mode 1. Otherwise the cursor ends.
                        if (this.settings.cacheMode == 1) {
                            i = this.reverseIndex.get(i - newCursor);
                            if (i != Integer.MIN_VALUE) {
                                notFound = false;
                            }
                        }

                        if (notFound) {
                            this.setRowEnd(CursorState);
                            return false;
                        }
                    }
                }
            } else {
                // Moving backward starts from the first filled row id.
                i = CursorState.rowIds[0];
                if (i < 0) {
                    int record = this.negativeRecords.findIndex(i);
                    if (record >= 0) {
                        newCursor += record;
                        if (newCursor >= 0) {
                            i = ((Record) this.negativeRecords.entries.get(newCursor)).key;
                        } else {
                            // Stepping back before the first temporary entry continues from the
                            // stored rows. With 10 stored rows, an offset of -1 from entry 0 gives
                            // 11 here, then 11 - 1 = 10, the last stored row.
                            i = this.getCachedRowCount(false) + 1;
                        }
                    } else {
                        boolean notFound = true;
                        if (this.settings.cacheMode == 1) {
                            i = this.reverseIndex.get(i + newCursor);
                            if (i != Integer.MIN_VALUE) {
                                notFound = false;
                            }
                        }

                        if (notFound) {
                            i = this.getCachedRowCount(false) + 1;
                        }
                    }
                }

                if (i > 0) {
                    i += newCursor;
                    // Stepping back to id 0 or below puts the cursor before the first row.
                    if (i <= 0) {
                        this.resetRow(CursorState);
                        return false;
                    }
                }
            }

            return this.moveTo(i, CursorState, CursorState.rows);
        }
    }

    /**
     * Filled slots whose id has a cached positive record get that record's value, so stored rows
     * loaded by the parent show the cached changes. Nothing is done when there are no positive
     * records.
     */
    protected void refreshKeys(CursorState CursorState) throws SQLException {
        if (this.pendingRecords.size() > 0) {
            for (int i = 0; i < CursorState.filled; ++i) {
                Record record = (Record) this.positiveRecords.get(CursorState.rowIds[i]);
                if (record != null) {
                    CursorState.setRow(i, record.value);
                }
            }

        }
    }

    /**
     * Only positions above nextTempKey and up to getRowCount(false), other than 0, are loaded. A
     * positive position loads stored rows through the parent and overlays cached values. If fewer
     * than rows slots were filled, the rest are filled from the start of negativeRecords. A
     * negative position loads consecutive temporary entries from its index. If it is not cached,
     * cache mode 1 follows reverseIndex to the stored key. Returns true when at least one slot was
     * filled.
     */
    @Override
    protected boolean moveTo(int pos, ValueTable ValueTable, int rows) throws SQLException {
        if (pos == 0) {
            this.resetRow(ValueTable);
            return false;
        } else if (pos <= this.getRowCount(false) && pos > this.nextTempKey) {
            CursorState CursorState = (CursorState) ValueTable;
            if (pos > 0) {
                super.moveTo(pos, CursorState, rows);
                if (CursorState.filled > 0) {
                    this.refreshKeys(CursorState);
                }

                if (rows > CursorState.filled) {
                    rows -= CursorState.filled;
                    // The temporary fill is capped at the number of temporary rows.
                    if (rows > this.negativeRecords.entries.size()) {
                        rows = this.negativeRecords.entries.size();
                    }

                    for (int i = 0; i < rows; ++i) {
                        Record record = (Record) this.negativeRecords.entries.get(i);
                        CursorState.rowIds[CursorState.filled] = record.key;
                        CursorState.setRow(CursorState.filled, record.value);
                        ++CursorState.filled;
                    }
                }
            } else {
                int record = this.negativeRecords.findIndex(pos);
                if (record < 0) {
                    if (this.settings.cacheMode == 1) {
                        record = this.reverseIndex.get(pos);
                        if (record != Integer.MIN_VALUE) {
                            return this.moveTo(record, CursorState, rows);
                        }
                    }

                    this.setRowEnd(CursorState);
                    return false;
                }

                CursorState.cursor=0;
                CursorState.filled=0;
                CursorState.clearRange(0, rows);
                // The load is clamped to the entries left after the start index. With 5 entries, a
                // start index of 3 and rows of 4, only 2 rows are loaded.
                if (rows > this.negativeRecords.entries.size() - record) {
                    rows = this.negativeRecords.entries.size() - record;
                }

                for (int i = 0; i < rows; ++i) {
                    Record r = (Record) this.negativeRecords.entries.get(record + i);
                    CursorState.rowIds[CursorState.filled] = r.key;
                    CursorState.setRow(CursorState.filled, r.value);
                    ++CursorState.filled;
                }
            }

            return CursorState.filled > 0;
        } else {
            this.setRowEnd(ValueTable);
            return false;
        }
    }
}
