/*
 * Keeps rows that are pending over a base record set and merges them into reads, filtering and
 * cursor moves. Rows with negative ids are temporary: nextTempRowId hands them out, and tempRows
 * holds them in insertion order, which is the order navigation visits them after the base rows.
 * Rows with non-negative ids go to newRows and rowsById, which hold the same objects, and their
 * bytes overlay base rows whenever a buffer is filled. Updates also write through to backingStore
 * when it is set, and when options.cacheMode is 1, rowIdMap redirects lookups of temporary ids
 * that removeRecord recorded and tempRows no longer holds.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.aggregate.Operators;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

public class CachedRecordSet2 extends RecordSetBase {
    /**
     * Holds only negative-id rows. Their list order is the order in which sendRecords,
     * applyPendingChanges, seekRow and moveRelative visit them, so position in this list acts as a
     * row position after the last base row.
     */
    private TempRowStore tempRows = new TempRowStore(); // Temporary rows cache
    /**
     * Holds non-negative-id rows in insertion order. updateRecord puts the same object into
     * rowsById, so a change made through either one is seen by the other.
     */
    private ObjectArrayList newRows = new ObjectArrayList(); // New rows cache
    private IntHashtable rowsById = new IntHashtable(); // Rows indexed by ID for quick access
    /**
     * Filled only by removeRecord under cacheMode 1, mapping a temporary id to change.rowId. A
     * missing key yields Integer.MIN_VALUE, which every caller tests before using the result.
     */
    private IntIntMap rowIdMap = new IntIntMap(16); // Map for row IDs and their actual row IDs
    /**
     * The next temporary id to hand out, going -1, -2, -3 and so on. Because no temporary row has
     * this id yet, moveAfterLast stores it as the after-last marker, and seekRow treats any id at
     * or below it as past the end.
     */
    private int tempRowCounter = -1; // Counter for temporary row IDs

    CachedRecordSet2(TransactionContext context, String tableName, QualifiedName columnSet,
                     int flags, FileOptions options) {
        super(context, tableName, columnSet, flags, options);
    }

    /**
     * Updates a record in the cache.
     *
     * @param action the event code deciding how the backing store is updated
     * @param record the record to update
     * @throws SQLException if an SQL error occurs
     */
    public void updateRecord(int action, CacheKey record) throws SQLException {
        // record.type is the row id, and its sign picks which cache holds the row. A row already
        // cached keeps its object and list position, and only its valueBytes is replaced, so
        // navigation order does not change on update.
        if (record.type < 0) { // Handle temporary rows
            CacheKey cachedRecord = tempRows.find(record.type);
            if (cachedRecord != null) {
                cachedRecord.valueBytes = record.valueBytes; // Update existing record
            } else {
                tempRows.add(record); // Add new record to temporary rows
            }
        } else { // Handle permanent rows
            CacheKey cachedRecord = (CacheKey) rowsById.get(record.type);
            if (cachedRecord != null) {
                cachedRecord.valueBytes = record.valueBytes; // Update existing record
            } else {
                newRows.add(record); // Add to new rows cache
                rowsById.put(record.type, record); // Index by ID
            }
        }

        // The backing store is given the incoming record, not the cached object. Action -77 or 73
        // puts the value, 76 replaces by key, and 77 deletes by key. Any other code changes only
        // the cache. With 77 the record is still added to or kept in the caches above.
        if (backingStore != null) {
            switch (action) {
                case -77:
                case 73:
                    backingStore.putRow(record.type, record.valueBytes, 0, record.valueBytes.length,
                            context.mode, context.defaultCollation);
                    break;
                case 76:
                    backingStore.replaceRow(record.type, record.keyBytes, 0, record.keyBytes.length,
                            record.valueBytes, 0, record.valueBytes.length,
                            context.mode, context.defaultCollation);
                    break;
                case 77:
                    backingStore.deleteRow(record.type, record.keyBytes, 0, record.keyBytes.length,
                            context.mode, context.defaultCollation);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Refreshes a record in the cache.
     *
     * @param delta the delta record to refresh
     * @throws SQLException if an SQL error occurs
     */
    public void refreshRecord(RecordChange delta) throws SQLException {
        // For a temporary row, only the backing store is touched: the row is deleted there, with
        // its valueBytes passed as the key, and the cached record is left unchanged.
        if (delta.rowId < 0) { // Handle temporary rows
            CacheKey record = tempRows.get(delta.rowId);
            if (record != null && backingStore != null) {
                backingStore.deleteRow(record.type, record.valueBytes, 0, record.valueBytes.length,
                                               context.mode, context.defaultCollation);
            }
        } else { // Handle permanent rows
            CacheKey record = (CacheKey) rowsById.get(delta.rowId);
            if (record != null) {
                if (backingStore != null) {
                    // replaceRow must receive the old valueBytes before the next line overwrites
                    // them with delta.data. Reversing the two steps would hand the store the new
                    // bytes twice.
                    backingStore.replaceRow(record.type, record.valueBytes, 0, record.valueBytes.length,
                            delta.data, 0, delta.data.length,
                            context.mode, context.defaultCollation);
                }
                record.valueBytes = delta.data; // Update record value
            }
        }
    }

    /**
     * Reads a record from the cache.
     *
     * @param rowId    the ID of the row to read
     * @param dest     the destination byte array to store the record data
     * @param destPos  the value returned when no cached record exists for a non-negative row ID
     * @return the length of the cached record, or destPos if a non-negative row ID is not cached
     * @throws SQLException if a temporary row cannot be found
     */
    public int readRecord(int rowId, byte[] dest, int destPos) throws SQLException {
        // A hit copies the whole valueBytes into dest starting at index 0, so destPos is not an
        // offset, and dest must be at least as long as the record. For example, a cached 12-byte
        // row returns 12. A miss on a non-negative id returns destPos unchanged.
        CacheKey record = rowId < 0 ? tempRows.find(rowId) : (CacheKey) rowsById.get(rowId);
        if (record == null) {
            if (rowId < 0) {
                // Handle temporary rows
                if (options.cacheMode == 1) {
                    int actualRowId = rowIdMap.get(rowId);
                    if (actualRowId != Integer.MIN_VALUE) {
                        // The mapped id may itself be a temporary id that is mapped again. The
                        // recursion follows the chain until a cached row is found, a non-negative
                        // id is reached, or the error below is thrown.
                        return readRecord(actualRowId, dest, destPos);
                    }
                }
                if (record == null) {
                    throw SQLState.SQLException("Failed to go Record " + rowId
                            + " of table " + getTableName(), 393216);
                }
            }
        } else {
            destPos = record.valueBytes.length;
            // Copy the record data to the destination byte array
            System.arraycopy(record.valueBytes, 0, dest, 0, destPos);
        }

        return destPos;
    }

    @Override
    public int getRowCount(boolean newRowAdded) throws SQLException {
        // Counts base rows plus temporary rows. Rows in newRows are not added here.
        return getBaseRowCount(newRowAdded) + tempRows.rows.size();
    }

    /**
     * Acts only when tempRows still holds the row. The row is deleted from the backing store by
     * its valueBytes but stays in tempRows. Under cacheMode 1 its id is mapped to change.rowId, so
     * later reads and seeks of that id continue from the mapped row.
     */
    protected void removeRecord(int rowId, RecordChange change) throws SQLException {
        CacheKey record = tempRows.get(rowId);
        if (record != null) {
            if (backingStore != null) {
                backingStore.deleteRow(record.type, record.valueBytes, 0, record.valueBytes.length,
                        context.mode, context.defaultCollation);
            }
            if (options.cacheMode == 1) {
                rowIdMap.put(rowId, change.rowId);
            }
        }
    }

    /**
     * Clears all caches.
     */
    @Override
    public void clearCache() {
        clearAllCaches();
    }

    @Override
    public void invalidateCache() {
        clearAllCaches();
    }

    /**
     * Ids are released while the lists still hold the rows, because the ids are read from them.
     * rowIdMap and tempRowCounter are not reset, so temporary ids handed out later keep counting
     * down from where they were.
     */
    private void clearAllCaches() {
        for (int i = 0; i < tempRows.rows.size(); i++) {
            releaseRowId(((CacheKey) tempRows.rows.get(i)).type);
        }
        tempRows.clear();
        for (int i = 0; i < newRows.size(); i++) {
            releaseRowId(((CacheKey) newRows.get(i)).type);
        }
        newRows.clear();
        rowsById.clear();

        if (backingStore != null) {
            backingStore.clear();
        }
    }

    /**
     * Temporary rows are sent first, then new rows. The index passed to store restarts at 0 for
     * the second list, so it is the position within its own list, not within the whole output.
     */
    protected void sendRecords(RowWriter out) throws SQLException {
        for (int i = 0; i < tempRows.rows.size(); i++) {
            CacheKey perm = (CacheKey) tempRows.rows.get(i);
            if (getDeletions().containsBytes(perm.valueBytes, 0, perm.valueBytes.length)) {
                continue;
            }
            // The row is added to the backing store before the writer's condition is checked, so
            // rows that the condition skips still reach the store. Only rows whose bytes are in
            // getDeletions are kept out of both.
            backingStore.addRow(perm.type, perm.valueBytes, 0, perm.valueBytes.length);
            // Send the record to the output.
            if (out instanceof FilteredRowWriter
                && ((FilteredRowWriter) out).request.condition != null
                && !Operators.evaluateBoolean(
                    ((FilteredRowWriter) out).request.condition, context.mode, context.defaultCollation)) {
                continue;
            }
            out.store(Operators.evaluate(out.getValue(), context.mode, context.defaultCollation), i, context.defaultCollation);
        }
        for (int i = 0; i < newRows.size(); i++) {
            CacheKey newOne = (CacheKey) newRows.get(i);
            if (getDeletions().containsBytes(newOne.valueBytes, 0, newOne.valueBytes.length)) {
                continue;
            }
            backingStore.addRow(newOne.type, newOne.valueBytes, 0, newOne.valueBytes.length);
            // Send the record to the output.
            if (out instanceof FilteredRowWriter
                && ((FilteredRowWriter) out).request.condition != null
                && !Operators.evaluateBoolean(
                    ((FilteredRowWriter) out).request.condition, context.mode, context.defaultCollation)) {
                continue;
            }
            out.store(Operators.evaluate(out.getValue(), context.mode, context.defaultCollation), i, context.defaultCollation);
        }
    }

    /**
     * Only a positive id that rowsById holds is checked against the cache. rowId drops to 0 when
     * the row is deleted, fails descriptor.condition, or evaluates to bytes different from data,
     * and 0 sends the lookup to backingStore.fetch. A positive id that is not cached, or a
     * negative id, is returned as given without a fetch.
     */
    public int readRecordForUpdate(int rowId, byte[] data, Object firstKey,
                                   TableRow2 out, RowDescriptor descriptor,
                                   int mode, String collation)
            throws SQLException {
        Object value = null;
        if (rowId > 0) {
            CacheKey record = (CacheKey) rowsById.get(rowId);
            if (record != null) {
                if (getDeletions().containsBytes(record.valueBytes, 0, record.valueBytes.length)) {
                    rowId = 0;
                } else {
                    // The row is loaded into out, and the condition and expression are evaluated,
                    // under one lock on out. No other thread synchronizing on out can load a
                    // different row between the load and the evaluation.
                    synchronized (out) {
                        out.setRowId(record.type, record.valueBytes, 0, record.valueBytes.length);
                        if (descriptor.condition != null && !Operators.evaluateBoolean(descriptor.condition, mode, collation)) {
                            rowId = 0;
                        } else {
                            value = Operators.evaluate(descriptor.expression, mode, collation);
                        }
                    }
                    if (rowId > 0
                        && !ArrayUtil.equalBytes(descriptor.toBytes(value, collation), data)) {
                        // The cached content no longer matches the given data
                        rowId = 0;
                    }
                }
            }
        }
        if (rowId == 0) {
            RowWriter writer = createWriter(descriptor);
            rowId = backingStore.fetch(writer, firstKey, context, context.defaultCollation);
        }

        return rowId;
    }

    /**
     * Puts a single row at slot 0 and limits the range to that slot, so a condition evaluated next
     * sees this record. dest.data must hold at least valueBytes.length bytes.
     */
    protected static void copyRecord(OutputBuffer dest, CacheKey source) {
        dest.rowIds[0] = source.type;
        System.arraycopy(source.valueBytes, 0, dest.data, 0, source.valueBytes.length);
        dest.lengths[0] = source.valueBytes.length;
        dest.setRange(0, 1);
    }

    protected int getBaseRowCount(boolean newRowAdded) throws SQLException {
        return super.getRowCount(newRowAdded);
    }

    protected boolean hasNoChanges() {
        return newRows.size() == 0 && tempRows.rows.size() == 0;
    }

    @Override
    protected ResultRows filterResults(RowBuffer primaryBuffer, Object[] columns,
                                       int[] columnIndexes, int mode)
            throws SQLException {
        // The first column's filter already merges pending rows through getFilteredRows. Each
        // further column then narrows that set, and the loop stops early once the set is empty.
        // The index of the first column is used for every merge, and the first column's projection
        // shapes the result.
        if (hasNoChanges()) {
            return super.filterResults(
                primaryBuffer, columns, columnIndexes, mode
            );
        }
        ColumnRef firstColumn = (ColumnRef) columns[columnIndexes[0]];
        RowSet targetRows = getFilteredRows(
            primaryBuffer, firstColumn, mode, true);
        final int columnIndex = firstColumn.columnIndex;
        for (int i = 1;
             i < columnIndexes.length && targetRows.size() != 0;
             i++) {
            ColumnRef eqColumn = (ColumnRef) columns[columnIndexes[i]];
            targetRows = mergeStep(columnIndex, (RowBlock) primaryBuffer, targetRows,
                eqColumn, mode);
        }

        return targetRows.toRows(firstColumn.projection);
    }

    private final RowSet mergeStep(int columnIndex, RowBlock forOutput, RowSet targetRows,
                                   ColumnRef condition, int mode)
        throws SQLException {
        final String tableName = null;

        // Small row sets are checked row by row instead of being combined
        if (targetRows.size() <= 8) {
            IntList rowIds = collectMatches(forOutput, targetRows, condition, mode);
            return new DerivedRowSet(tableName, rowIds, targetRows.flags);
        }

        RowSet sourceRows = getFilteredRows(forOutput, condition, mode, true);

        return RowSetOps.combineRowSets(tableName, columnIndex, targetRows, sourceRows);
    }

    private IntList collectMatches(RowBlock buffer, RowSet source,
                                   BinaryOperation condition, int mode)
            throws SQLException {
        // The condition is evaluated with the defaultCollation field, not a passed collation. A
        // row is skipped if it cannot be loaded, is in getDeletions, or fails the condition.
        IntList rowIds = new IntList(source.size());
        // Resetting makes the walk start from the first id, even if the row set was read before.
        source.reset();
        while (source.hasNext()) {
            if (!seekRow(source.nextRowId(), buffer, 1)) {
                continue;
            }
            if (getDeletions().containsRow(buffer, 0)) {
                continue;
            }
            // Check row condition
            if (!Operators.evaluateBoolean(condition, mode, defaultCollation)) {
                continue;
            }
            // Matched this operand.
            rowIds.add(source.nextRowId());
        }

        return rowIds;
    }

    @Override
    protected RowSet getFilteredRows(RowBuffer outBuffer, ColumnRef eqColumn, int mode,
                                     boolean declareNoDuplicateRows)
            throws SQLException {
        // Base filtering runs first, and pending rows are then merged into its result, always with
        // defaultCollation.
        RowSet targetRows = super.getFilteredRows(outBuffer, eqColumn, mode,
                                                      declareNoDuplicateRows);
        return applyPendingChanges(targetRows, (OutputBuffer) outBuffer, eqColumn, mode, defaultCollation);
    }

    protected RowSet applyPendingChanges(RowSet targetRows, OutputBuffer outBuffer,
                                         ColumnRef eqColumn, int mode, String collation)
        throws SQLException {
        // With no pending rows, the base row set is already final.
        if (newRows.size() == 0 && tempRows.rows.size() == 0) {
            return targetRows;
        }

        // One slot is set up in outBuffer because copyRecord loads each pending row there before
        // eqColumn is evaluated. The buffer's earlier contents are overwritten.
        outBuffer.cursor = 0;
        outBuffer.filled = 1;
        IntList rowIds = new IntList();
        IntList deleteIds = new IntList();
        IntList insertIds = new IntList();
        // rowIndex maps a row id to its position in the target set, and a negative result means
        // the id is absent. A pending row that is deleted or no longer matches loses its position,
        // and a matching row that is absent is queued for insertion. For example, with targets [3,
        // 5, 9], row 5 no longer matching and row 12 matching gives [3, 9, 12].
        if (newRows.size() > 0) {
            IntIntMap rowIndex;
            if (targetRows instanceof DerivedRowSet) {
                // A DerivedRowSet supplies its own index, so rowIds stays empty on this branch
                // until it is filled below.
                rowIndex = ((DerivedRowSet) targetRows).getCache();
            } else {
                targetRows.addRowIdsTo(rowIds);
                rowIndex = rowIds.toIndexMap();
            }
            for (int i = 0; i < newRows.size(); i++) {
                CacheKey record = (CacheKey) newRows.get(i);
                // Check if the record is deleted
                if (getDeletions().containsBytes(record.valueBytes, 0, record.valueBytes.length)) {
                    int rowPos = rowIndex.get(record.type);
                    if (rowPos >= 0) {
                        deleteIds.add(rowPos);
                    }
                    continue;
                }
                // Copy the record data into the output buffer
                copyRecord(outBuffer, record);
                // Evaluate the filter condition for the record
                if (Operators.evaluateBoolean(eqColumn, mode, collation)) {
                    if (rowIndex.get(record.type) < 0) {
                        insertIds.add(record.type);
                    }
                } else {
                    int rowPos = rowIndex.get(record.type);
                    if (rowPos >= 0) {
                        deleteIds.add(rowPos);
                    }
                }
            }

            // If no pending row changed the set and there are no temporary rows, the original row
            // set is returned untouched instead of a copy.
            if (deleteIds.allocate() == 0
                && insertIds.allocate() == 0
                && tempRows.rows.size() == 0) {
                return targetRows;
            }
            // rowIds is listed here only when nothing is in it yet, which is the DerivedRowSet
            // branch. This keeps ids already listed for the index from being added twice.
            if (rowIds.allocate() == 0) {
                targetRows.addRowIdsTo(rowIds);
            }
            if (deleteIds.allocate() > 0) {
                // The positions come in newRows order, not ascending order, and removing from the
                // top down only works once they are sorted. For example, positions [2, 0] become
                // [0, 2], then 2 is removed and 0 is removed.
                deleteIds.sort();
                // Remove rows in reverse order to avoid shifting indices
                for (int i = deleteIds.allocate() - 1; i >= 0; i--) {
                    rowIds.removeAt(deleteIds.resolve(i));
                }
            }
            // Add new rows to the list
            if (insertIds.allocate() > 0) {
                rowIds.addAll(insertIds);
            }
        } else {
            targetRows.addRowIdsTo(rowIds);
        }

        // If there are temporary rows, add them as well
        if (tempRows.rows.size() > 0) {
            for (int i = 0; i < tempRows.rows.size(); i++) {
                CacheKey record = (CacheKey) tempRows.rows.get(i);
                if (getDeletions().containsBytes(record.valueBytes, 0, record.valueBytes.length)) {
                    continue; // Skip deleted temporary rows
                }
                copyRecord(outBuffer, record);
                if (Operators.evaluateBoolean(eqColumn, mode, collation)) {
                    rowIds.add(record.type); // Include this temporary row
                }
            }
        }

        return new DerivedRowSet(targetRows.name, rowIds, targetRows.flags);
    }

    /**
     * Returns the current value, then decrements it, so the first call gives -1 and the next gives
     * -2. The counter always stays one below the last id handed out.
     */
    public int nextTempRowId() {
        return tempRowCounter--; // Decrement temporary row ID counter
    }

    @Override
    protected int getRowId(RowBlock range) throws SQLException {
        // Returns the id of the row at the cursor slot. The sign of that id tells base rows from
        // temporary ones.
        return ((OutputBuffer) range).rowIds[range.cursor];
    }

    /**
     * An id of 0 in slot 0 with nothing filled is the before-first position, and seekRow treats a
     * request for id 0 the same way.
     */
    @Override
    protected void moveBeforeFirst(RowBlock range) {
        ((OutputBuffer) range).rowIds[0] = 0;
        range.cursor = 0;
        range.filled = 0;
    }

    /**
     * The after-last position stores tempRowCounter in slot 0. moveRelative recognises it by
     * comparing with that counter, so it must still hold the current counter value.
     */
    @Override
    protected void moveAfterLast(RowBlock range) throws SQLException {
        ((OutputBuffer) range).rowIds[0] = tempRowCounter;
        range.cursor = 0;
        range.filled = 0;
    }

    @Override
    protected boolean moveRelative(RowBlock range, int offset) throws SQLException {
        OutputBuffer r = (OutputBuffer) range;
        if (offset == 1
            && getRowId(r) >= 0
            && getRowId(r) + 1 == getBaseRowCount(false)) {
            // Refresh the base row count when stepping past its last row
            getBaseRowCount(true);
        }
        // Taking into account buffer ranges.
        int targetPos = offset + r.cursor;
        int ret;
        // A move inside the filled slots only shifts the cursor and loads nothing. For example,
        // with 4 rows filled and the cursor at 1, an offset of 2 lands on slot 3.
        if (targetPos >= 0 && targetPos < r.filled) {
            // Target position is still in range of buffer
            r.cursor = targetPos;
            offset = r.rowIds[r.cursor];
            return true;
        } else if (targetPos > 0) {
            // Offset is beyond loaded records.
            if (r.filled > 0) {
                // targetPos becomes the number of steps beyond the last buffered row. For example,
                // with 4 filled, cursor 1 and offset 5, targetPos 6 becomes 3 steps past
                // rowIds[3]. With an empty buffer, counting starts from slot 0, so from
                // before-first an offset of 1 yields id 1.
                targetPos -= r.filled - 1;
                ret = r.rowIds[r.filled-1];
            } else {
                ret = r.rowIds[0];
            }
            if (ret == tempRowCounter) {
                // After last row
                moveAfterLast(r);
                return false;
            }
            if (ret >= 0) {
                // We are on permanent data.
                ret += targetPos;
                if (ret > getRowCount(false)) {
                    moveAfterLast(r);
                    return false;
                }
                // Positions after the base count map onto tempRows in list order. For example,
                // with 10 base rows and 2 temporary rows, position 12 is temporary index 1, and
                // position 11 is index 0.
                if (ret > getBaseRowCount(false)) {
                    // The row seek crossed into the temporary rows.
                    ret = ((CacheKey) tempRows.rows.get(ret - getBaseRowCount(false) - 1)).type;
                }
            } else {
                // We are on temporary data.
                int startPos = tempRows.indexOf(ret);
                // For a temporary id, the step is applied to its index in tempRows. If the id is
                // gone, it is resolved through rowIdMap under cacheMode 1, and otherwise the
                // cursor goes after the last row.
                if (startPos >= 0) {
                    ret = targetPos + startPos;
                    if (ret >= tempRows.rows.size()) {
                        // After last row
                        moveAfterLast(r);
                        return false;
                    }
                    ret = ((CacheKey) tempRows.rows.get(ret)).type;
                } else if (options.cacheMode == 1
                        && (ret = rowIdMap.get(ret - targetPos)) != Integer.MIN_VALUE) {
                    // Continue from the row the removed temporary row was mapped to.
                } else {
                    moveAfterLast(r);
                    return false;
                }
            }
        } else {
            // Offset is before buffered rows.
            ret = r.rowIds[0];
            if (ret < 0) {
                // Not on permanent data.
                int startPos = tempRows.indexOf(ret);
                // Stepping back from a temporary row either stays in tempRows or crosses into base
                // rows. For example, with 10 base rows, going from index 0 by -1 gives 11, and
                // subtracting the step then lands on base row 10.
                if (startPos >= 0) {
                    targetPos += startPos;
                    ret = targetPos >= 0 ?
                        ((CacheKey) tempRows.rows.get(targetPos)).type
                        : getBaseRowCount(false) + 1;
                } else if (options.cacheMode == 1
                            && (ret = rowIdMap.get(ret + targetPos)) != Integer.MIN_VALUE) {
                    // Continue from the row the removed temporary row was mapped to.
                }
                else {
                    ret = getBaseRowCount(false) + 1;
                }
            }
            // A base position that reaches 0 or below means the move went past the first row, so
            // the cursor is set before the first row.
            if (ret > 0) {
                ret += targetPos;
                if (ret <= 0) {
                    moveBeforeFirst(r);
                    return false;
                }
            }
        }
        // Changing cursor position and buffer range.
        return seekRow(ret, r, r.requestCount);
    }

    /**
     * Slot i holds the base row with id exoticRowId + i. If newRows holds a row with that id, its
     * bytes and length replace the slot's contents, at a stride of rowLength.
     */
    protected void fillBuffer(int exoticRowId, OutputBuffer outBuffer)
        throws SQLException {
        if (newRows.size() > 0) {
            for (int i = 0; i < outBuffer.filled; i++) {
                CacheKey record = (CacheKey) rowsById.get(exoticRowId + i);
                if (record != null) {
                    System.arraycopy(record.valueBytes, 0, outBuffer.data, i * outBuffer.rowLength,
                            record.valueBytes.length);
                    outBuffer.lengths[i] = record.valueBytes.length;
                }
            }
        }
    }

    @Override
    protected boolean seekRow(int rowId, RowBlock out, int offset) throws SQLException {
        if (rowId == 0) {
            moveBeforeFirst(out);
            return false;
        }
        // An id at or below tempRowCounter has not been handed out yet, so it counts as past the
        // end, just like an id above the total row count.
        if (rowId > getRowCount(false) || rowId <= tempRowCounter) {
            moveAfterLast(out);
            return false;
        }
        int actualRowId;
        final OutputBuffer buffer = (OutputBuffer) out;
        // The base fill is capped so it stops at the last base row, and the rest of offset is
        // filled with temporary rows from the first one. For example, with 10 base rows, rowId 8
        // and offset 5, rows 8 to 10 come from the base and 2 temporary rows follow.
        if (rowId > 0) {
            // seek the existing row
            super.fillRange(rowId, buffer,
                    rowId + offset > getBaseRowCount(false) + 1
                    ? getBaseRowCount(false) + 1 - rowId : offset);
            if (buffer.filled > 0) {
                fillBuffer(rowId, buffer);
            }
            if (offset > buffer.filled) {
                offset -= buffer.filled;
                if (offset > tempRows.rows.size()) {
                    offset = tempRows.rows.size();
                }
                for (int i = 0; i < offset; i++) {
                    CacheKey newOne = (CacheKey) tempRows.rows.get(i);
                    buffer.rowIds[buffer.filled] = newOne.type;
                    buffer.setRecordData(buffer.filled, newOne.valueBytes);
                    buffer.filled++;
                }
            }
        } else { // seek the new temp row
            // A temporary id starts the buffer at its own index in tempRows, and at most the rows
            // left after that index are loaded. An id that is gone is retried through rowIdMap
            // under cacheMode 1 before the cursor is moved after the last row.
            actualRowId = tempRows.indexOf(rowId);
            if (actualRowId < 0) {
                if (options.cacheMode == 1
                    && (rowId = rowIdMap.get(rowId)) != Integer.MIN_VALUE) {
                    return seekRow(rowId, out, offset);
                }
                moveAfterLast(out);
                return false;
            }
            buffer.cursor = 0;
            buffer.filled = 0;
            // Filling range of new buffer.
            buffer.setRange(0, offset);
            offset = Math.min(offset, tempRows.rows.size() - actualRowId);
            for (int k = 0; k < offset; k++) {
                CacheKey newOne = (CacheKey) tempRows.rows.get(actualRowId + k);
                buffer.rowIds[buffer.filled] = newOne.type;
                buffer.setRecordData(buffer.filled, newOne.valueBytes);
                buffer.filled++;
            }
        }
        // The result is true when at least one row was loaded into the buffer.
        return buffer.filled > 0;
    }

}
