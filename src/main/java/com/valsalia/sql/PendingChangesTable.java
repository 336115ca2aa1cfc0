/*
 * Layers uncommitted changes over a stored table. Pending inserts use negative record numbers
 * handed out by previousRecord and live in insertedRecords. Edits to stored rows live in
 * updatedRecords, and recordsByKey maps each key to the same entry. Reads, counts, key searches
 * and cursor moves combine these with the superclass results, while updateRecord and applyUpdate
 * keep keyIndex in step with each change. commit and rollback both discard the pending state, and
 * flushRecords writes it to a RowWriter.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

public class PendingChangesTable extends DataTable {

    /**
     * Pending inserts; their position in entries is the order cursors visit them after the last
     * stored row, and the slot number flushRecords stores them in.
     */
    private RowIndex insertedRecords = new RowIndex();
    /**
     * Pending edits of stored rows in first-edit order; a later edit of the same key changes the
     * entry already here instead of appending.
     */
    private com.valsalia.global.ObjectArrayList updatedRecords = new com.valsalia.global.ObjectArrayList();
    /**
     * Maps a key to the same KeyedEntry object held in updatedRecords, so data changed through one
     * is seen through the other.
     */
    private com.valsalia.global.ObjectHashTable recordsByKey = new com.valsalia.global.ObjectHashTable();
    /**
     * Used only when tableOptions.cacheMode is 1: maps the negative key of an insert dropped by
     * notifyUpdate to the key it moved to, so getRecordData, seekKey and moveRelative can still
     * follow the old key.
     */
    private com.valsalia.global.ObjectHashTable rowIndex = new com.valsalia.global.ObjectHashTable();
    /**
     * Next negative record number to hand out; it sits one below the latest key issued, so
     * makeKey(beforeFirstIndex) serves as the past-the-end key.
     */
    private int beforeFirstIndex = -1;

    PendingChangesTable(TransactionContext statement, String type, QualifiedName fn, int openMode, com.valsalia.concurrent.FileOptions conf) {
        super( statement, type, fn, openMode, conf );

    }

    /**
     * Stores newRec as a pending change, or overwrites the data of an existing pending entry with
     * the same key, then updates keyIndex by changedaction: -77 and 'I' add the new key, 'M'
     * removes the old one, and 'L' replaces old with new; any other value leaves keyIndex
     * untouched.
     */
    public void updateRecord(int changedaction, KeyedEntry newRec) throws SQLException {

        // records with a negative number are pending inserts
        if ( recnoOf( newRec.key ) < 0 ) {

            // A repeat write to the same pending insert overwrites its data in place and keeps its
            // position in insertedRecords.
            KeyedEntry at = insertedRecords.find( newRec.key );
            if ( at != null )
            {
                at.data = newRec.data;
            }
            else {
                insertedRecords.add( newRec );
            }

        }
        else {

            // The first edit of a stored row goes into both the list and the map; later edits only
            // swap the data array of that shared entry.
            KeyedEntry pair = ( KeyedEntry ) recordsByKey.get( newRec.key );

            if ( pair != null ) {
                pair.data = newRec.data;
            }
            else {
                updatedRecords.add( newRec );
                recordsByKey.put( newRec.key, newRec );
            }

        }

        if ( keyIndex != null ) {
            switch ( changedaction ) {
                case -77 :
                case 'I' :
                    keyIndex.addKey( decodeRecno( newRec.key ), newRec.data, 0, newRec.data.length, tableInfo.mode, tableInfo.defaultCollation );
                    break;
                case 'M' :
                    keyIndex.removeKey( decodeRecno( newRec.key ), newRec.oldData, 0, newRec.oldData.length, tableInfo.mode, tableInfo.defaultCollation );
                    break;
                case 'L' :
                    keyIndex.replaceKey( decodeRecno( newRec.key ), newRec.oldData, 0, newRec.oldData.length, newRec.data, 0, newRec.data.length, tableInfo.mode, tableInfo.defaultCollation );
                    break;

            }
        }
    }

    /**
     * Reverts one pending change. A pending insert is dropped together with its index key. A
     * pending edit has its data set back to updatedRec.oldValues, and keyIndex is switched from
     * the current data to those values. Keys with no pending entry are left alone.
     */
    public void applyUpdate(RecordOperation updatedRec) throws SQLException {
        if ( recnoOf( updatedRec.key ) < 0 ) {

            KeyedEntry inRec = insertedRecords.remove( updatedRec.key );
            if ( inRec != null && keyIndex != null ) {
                keyIndex.removeKey( decodeRecno( inRec.key ), inRec.data, 0, inRec.data.length, tableInfo.mode, tableInfo.defaultCollation );

            }

        }
        else {

            KeyedEntry oldRec = ( KeyedEntry ) recordsByKey.get( updatedRec.key );

            if ( oldRec != null ) {

                if ( keyIndex != null ) {
                    keyIndex.replaceKey( decodeRecno( oldRec.key ), oldRec.data, 0, oldRec.data.length, updatedRec.oldValues, 0, updatedRec.oldValues.length, tableInfo.mode, tableInfo.defaultCollation );
                }

                // The entry stays in updatedRecords and recordsByKey, now holding oldValues.
                oldRec.data = updatedRec.oldValues;

            }
        }
    }

    /**
     * Returns pending data for recno when there is any. A stored row with no pending edit gets ojb
     * back unchanged, so ojb acts as the stored fallback.
     */
    public byte[] getRecordData(byte[] recno, byte[] ojb) throws SQLException {

        KeyedEntry aRec = ( recnoOf( recno ) < 0 ) ? insertedRecords.find( recno ) : ( KeyedEntry ) recordsByKey.get( recno );

        if ( aRec == null ) {
            if ( recnoOf( recno ) >= 0 ) {
                return ojb;
            }

            // A negative key that is no longer pending may have been moved by notifyUpdate; in
            // cacheMode 1 the lookup recurses on the key it moved to.
            if ( tableOptions.cacheMode == 1 ) {

                byte[] recbmno = ( byte[] ) rowIndex.get( recno );
                if ( recbmno != null ) {

                    return getRecordData( recbmno, ojb );
                }

            }

            if ( aRec == null ) {
                // Any other unknown negative key raises an SQLException with code 393216.
                throw SQLState.SQLException( "Failed to go Record " + com.valsalia.global.EncodingUtils.decode( recno, null ) + " of table " + getTableName(), 393216 );
            }
        }


        return com.valsalia.global.ArrayUtil.cloneBytes( aRec.data );
    }

    @Override
    public int getRecordCount(boolean isDistinct) throws SQLException {

        // Stored count plus the number of pending inserts; for example, 100 stored rows and 3
        // inserts give 103, and pending edits do not change the count.
        return getBaseRecordCount( isDistinct ) + insertedRecords.entries.size();
    }

    /**
     * Drops the pending insert for recno and its index key. In cacheMode 1, rowIndex then maps
     * recno to upc.key so that lookups by the old key are redirected.
     */
    protected void notifyUpdate(byte[] recno, RecordOperation upc) throws SQLException {
        KeyedEntry nir = insertedRecords.remove( recno );
        if ( nir != null ) {
            if ( keyIndex != null ) {
                keyIndex.removeKey( decodeRecno( nir.key ), nir.data, 0, nir.data.length, tableInfo.mode, tableInfo.defaultCollation );
            }
            if ( tableOptions.cacheMode == 1 ) {
                rowIndex.put( recno, upc.key );
            }


        }

    }

    /**
     * Commit and rollback both just discard the pending state through clearRecords; neither method
     * writes to storage itself.
     */
    @Override
    public void commit() {
        clearRecords();
    }

    @Override
    public void rollback() {
        clearRecords();
    }

    /**
     * Releases every pending key, then empties insertedRecords, updatedRecords and recordsByKey
     * and clears keyIndex. rowIndex and beforeFirstIndex are kept, so negative keys keep counting
     * down across transactions.
     */
    private void clearRecords() {
        for ( int i = 0; i < insertedRecords.entries.size(); i++ ) {
            releaseRecord( ( ( KeyedEntry ) insertedRecords.entries.get( i ) ).key );
        }
        insertedRecords.clear();

        for ( int i = 0; i < updatedRecords.size(); i++ ) {
            releaseRecord( ( ( KeyedEntry ) updatedRecords.get( i ) ).key );
        }
        updatedRecords.clear();
        recordsByKey.clear();

        if ( keyIndex != null ) {
            keyIndex.clear();
        }
    }

    private static int decodeRecno(byte[] recno) {
        return com.valsalia.global.RecnoCodec.decode( recno );
    }

    private static byte[] encodeRecno(int recordno) {
        return com.valsalia.global.RecnoCodec.encode( recordno );
    }

    /**
     * Inserts take the slots from 0 in their order, and updated records the slots after them.
     */
    protected void flushRecords(RowWriter byteTable) throws SQLException {

        // keyIndex is used here without a null check, so flushing requires an index. A deleted
        // insert or edit still uses up its slot number and leaves that slot unwritten, so later
        // records keep their positions.
        for ( int i = 0; i < insertedRecords.entries.size(); i++ ) {
            KeyedEntry nir = ( KeyedEntry ) insertedRecords.entries.get( i );
            if ( !RecordUtil.isDeleted( nir.data ) ) {
                keyIndex.loadRecord( decodeRecno( nir.key ), nir.data, 0, nir.data.length );
                byteTable.store( com.valsalia.aggregate.Operators.evaluate( byteTable.getValue(), tableInfo.mode, tableInfo.defaultCollation ), i, tableInfo.defaultCollation );
            }

        }

        for ( int i = 0; i < updatedRecords.size(); i++ ) {

            KeyedEntry pair = ( KeyedEntry ) updatedRecords.get( i );
            if ( !RecordUtil.isDeleted( pair.data ) ) {
                keyIndex.loadRecord( decodeRecno( pair.key ), pair.data, 0, pair.data.length );
                byteTable.store( com.valsalia.aggregate.Operators.evaluate( byteTable.getValue(), tableInfo.mode, tableInfo.defaultCollation ), insertedRecords.entries.size() + i, tableInfo.defaultCollation );
            }

        }

    }

    /**
     * Tries the pending update for unqIden first. It is kept only when it is not deleted, passes
     * kk.condition, and its key bytes equal row; otherwise the index is searched, where 0 means no
     * match and yields null.
     */
    public byte[] lookupRecord(byte[] unqIden, byte[] row, Object o, RowRef b, RowDescriptor kk, int i, String collate) throws SQLException {

        Object nRow = null;
        // A null unqIden goes straight to the index search.
        if ( unqIden != null ) {

            KeyedEntry byPair = ( KeyedEntry ) recordsByKey.get( unqIden );
            if ( byPair != null ) {
                if ( RecordUtil.isDeleted( byPair.data ) ) {
                    unqIden = null;
                }
                else {
                    // setRow and both evaluations run under b's lock, so threads that also lock b
                    // cannot replace its row between them.
                    synchronized ( b ) {
                        b.setRow( byPair.key, byPair.data );
                        if ( kk.condition != null && !com.valsalia.aggregate.Operators.evaluateBoolean( kk.condition, i, collate ) ) {
                            unqIden = null;
                        }
                        else {

                            nRow = com.valsalia.aggregate.Operators.evaluate( kk.expression, i, collate );
                        }
                    }

                    if ( unqIden != null ) {
                        // The pending row is confirmed only if the expression's key bytes equal
                        // row exactly; an edit that changed the key falls through to the index
                        // search.
                        if ( !( com.valsalia.global.ArrayUtil.equalBytes( kk.toBytes( nRow, collate ), row ) ) ) {
                            unqIden = null;
                        }
                    }

                }

            }
        }

        if ( unqIden == null ) {
            RowWriter subTable = createWriter( kk );
            int recNo = keyIndex.search( subTable, o, tableInfo, tableInfo.defaultCollation );

            if ( recNo != 0 ) {
                unqIden = encodeRecno( recNo );
            }
        }
        return unqIden;
    }

    /**
     * Loads a pending entry as row 0 of the fetch buffer; callers set cursor 0 and filled 1 first,
     * so this row is the current one.
     */
    protected static void setCurrentRecord(FetchBuffer cPos, KeyedEntry pair) {
        cPos.rowIds[0] = pair.key;
        cPos.setRow( 0, pair.data );
    }

    /**
     * Stored-row count without pending inserts, used by getRecordCount.
     */
    protected int getBaseRecordCount(boolean isDistinct) throws SQLException
    {
        return super.getRecordCount( isDistinct );
    }

    protected boolean hasNoChanges() {
        return updatedRecords.size() == 0 && insertedRecords.entries.size() == 0;
    }

    @Override
    protected ResultRows filterRows(FetchBuffer contextPos, Object[] indices, int[] wherePart, int userOption) throws SQLException {
        // Without pending changes the superclass filter is used directly.
        if ( hasNoChanges() ) {
            return super.filterRows( contextPos, indices, wherePart, userOption );
        }

        ColumnRef where = ( ColumnRef ) indices[wherePart[0]];

        // The first condition searches keys with pending changes merged in, and each later
        // condition narrows that set; the loop stops as soon as the set is empty. With a wherePart
        // of length 3, conditions wherePart[1] and wherePart[2] are chained.
        ListRowSet fv = findKeys( contextPos, where, userOption, true );
        // The first condition's column index is passed to every chained combine.
        int storeMode = where.columnIndex;

        ListRowSet fvNext;
        for ( int osIndex = 1; osIndex < wherePart.length && ( fv.size() != 0 ); fv = fvNext ) {
            fvNext = chainFilter( storeMode, contextPos, fv, ( ColumnRef ) indices[wherePart[osIndex]], userOption );

            osIndex++;
        }

        return fv.toRows( where.projection );

    }

    private final ListRowSet chainFilter(int storeMode, FetchBuffer contextPos, ListRowSet fv, ColumnRef where, int c) throws SQLException {

        // The row set produced here is unnamed in both branches.
        String subTable = null;

        // small key sets are checked row by row instead of joined
        if ( fv.size() <= 8 ) {

            com.valsalia.paradox.ByteArrayList unqIdentVectorTemp = collectMatching( ( FetchBuffer ) contextPos, fv, where, c );

            return new ListRowSet( subTable, unqIdentVectorTemp, fv.flags );

        }

        // Larger sets are combined with a fresh findKeys for the next condition, which also merges
        // pending changes.
        return (ListRowSet) RowSetOps.combineRowSets( subTable, storeMode, fv, findKeys( contextPos, where, c, true ) );
    }

    /**
     * Keeps, in fv's order, each key whose row seekKey can load as a single row, is not deleted
     * and satisfies where. fv is reset first, so iteration starts from its beginning.
     */
    private com.valsalia.paradox.ByteArrayList collectMatching(FetchBuffer contextPos, ListRowSet fv, com.valsalia.aggregate.BinaryOperation where, int c) throws SQLException {

        com.valsalia.paradox.ByteArrayList unqIdentVectorTemp = new com.valsalia.paradox.ByteArrayList( fv.size() );

        fv.reset();
        while ( fv.next() )
        {

            if ( seekKey( fv.current(), contextPos, 1 ) ) {

                if ( !RecordUtil.isDeleted( contextPos.cells[0] ) ) {
                    if ( com.valsalia.aggregate.Operators.evaluateBoolean( where, c, collation ) ) {
                        unqIdentVectorTemp.add( fv.current() );
                    }
                }
            }

        }

        return unqIdentVectorTemp;
    }

    @Override
    protected ListRowSet findKeys(FetchBuffer contextPos, ColumnRef where, int userOption, boolean suggestGiveDh) throws SQLException {

        // The superclass result covers stored rows only; applyPendingChanges then removes, adds or
        // appends keys for pending edits and inserts.
        ListRowSet fv = super.findKeys( contextPos, where, userOption, suggestGiveDh );
        return applyPendingChanges( fv, ( FetchBuffer ) contextPos, where, userOption, collation );
    }

    /**
     * Rewrites the key set fv for pending changes. Stored keys whose edited row is deleted or no
     * longer matches where are removed, edited rows that match are placed at the front, and
     * matching non-deleted inserts are appended in insertedRecords order. If fv is empty or
     * nothing is pending, fv is returned as is.
     */
    protected ListRowSet applyPendingChanges(ListRowSet fv, FetchBuffer contextPos, ColumnRef where, int userOption, String collate) throws SQLException {

        if ( !( updatedRecords.size() == 0 && insertedRecords.entries.size() == 0 ) && ( fv.size() != 0 ) ) {

            // Each pending row is evaluated as the only row, in slot 0 of contextPos.
            contextPos.cursor = 0;
            contextPos.filled = 1;

            com.valsalia.paradox.ByteArrayList unqIds = new com.valsalia.paradox.ByteArrayList( 16 );
            com.valsalia.global.IntList invalidIds = new com.valsalia.global.IntList();
            com.valsalia.paradox.ByteArrayList newUnqIds = new com.valsalia.paradox.ByteArrayList( 16 );

            if ( updatedRecords.size() > 0 ) {
                com.valsalia.paradox.ByteArrayList sortedArray;

                KeyedEntry byPair;
                if ( fv instanceof ListRowSet ) {
                    // unqIds and sortedArray are the same list here, so positions found in
                    // sortedArray are valid for removing from unqIds.
                    unqIds = sortedArray = ( ( ListRowSet ) fv ).sortedKeys();
                }
                else {
                    fv.copyTo( unqIds );
                    sortedArray = new ListRowSet( null, unqIds, 0 ).sortedKeys();
                }

                for ( int i = 0; i < updatedRecords.size(); i++ ) {
                    byPair = ( ( KeyedEntry ) updatedRecords.get( i ) );
                    if ( RecordUtil.isDeleted( byPair.data ) ) {

                        // Positions are collected now and removed later, so the sorted list stays
                        // unchanged while updatedRecords is scanned.
                        int index = sortedArray.indexOfBytes( byPair.key );

                        if ( index >= 0 ) {
                            invalidIds.add( index );
                        }

                    }
                    else {

                        setCurrentRecord( contextPos, byPair );
                        if ( com.valsalia.aggregate.Operators.evaluateBoolean( where, userOption, collate ) ) {

                            newUnqIds.add( byPair.key );
                        }
                        else {
                            int index = sortedArray.indexOfBytes( byPair.key );
                            if ( index >= 0 ) {
                                invalidIds.add( index );
                            }
                        }
                    }
                }

                // Nothing to remove, add or append, so fv is returned unchanged.
                if ( !( invalidIds.allocate() != 0 || newUnqIds.getSize() != 0 || insertedRecords.entries.size() != 0 ) )
                {
                    return fv;
                }

                if ( unqIds.getSize() == 0 ) {
                    fv.copyTo( unqIds );
                }

                if ( invalidIds.allocate() > 0 ) {
                    invalidIds.sort();
                    // Removing from the highest position down keeps lower positions valid: with
                    // positions 2 and 5, removing 2 first would shift the target at 5 to 4.
                    for ( int i = invalidIds.allocate() - 1; i >= 0; i-- ) {

                        unqIds.removeAt( invalidIds.resolve( i ) );
                    }
                }

                if ( newUnqIds.getSize() > 0 ) {
                    // Matching edits go to the front of the key list.
                    unqIds.addAll( 0, newUnqIds );
                }

            }
            else {
                fv.copyTo( unqIds );
            }

            if ( insertedRecords.entries.size() > 0 ) {

                KeyedEntry byPair;
                for ( int k = 0; k < insertedRecords.entries.size(); k++ ) {
                    byPair = ( KeyedEntry ) insertedRecords.entries.get( k );
                    if ( !RecordUtil.isDeleted( byPair.data ) ) {
                        setCurrentRecord( contextPos, byPair );
                        if ( com.valsalia.aggregate.Operators.evaluateBoolean( where, userOption, collate ) ) {
                            unqIds.add( byPair.key );
                        }
                    }
                }
            }


            // The new set keeps fv's name and flags but holds the rewritten keys.
            fv = new ListRowSet( fv.name, unqIds, fv.flags );
            return fv;
        }
        else {
            return fv;
        }

    }

    /**
     * Hands out a key for a new pending insert: the first call returns the key made from -1, the
     * next from -2, and so on.
     */
    public byte[] previousRecord() {
        return makeKey( beforeFirstIndex-- );
    }

    protected int getRecordKey(CursorState cursor) throws SQLException {
        return cursor.rowIds[cursor.position];
    }

    @Override
    protected void moveToFirst(FetchBuffer contextPos) throws SQLException {
        // An empty window with the begin marker in slot 0 marks the before-first position; seekKey
        // and moveRelative return here when they run off the start.
        contextPos.rowIds[0] = this.beginMarker();
        contextPos.cursor = 0;
        contextPos.filled = 0;
    }

    @Override
    protected void moveToEnd(FetchBuffer contextPos) throws SQLException {
        // The key for beforeFirstIndex is below every issued insert key, so seekKey treats it as
        // past the end.
        contextPos.rowIds[0] = makeKey( beforeFirstIndex );
        contextPos.cursor = 0;
        contextPos.filled = 0;
    }

    /**
     * Moves the cursor by offset. Inside the buffered window, only cursor changes. Otherwise a new
     * start key is found across stored rows, then pending inserts in insertedRecords order, and in
     * cacheMode 1 keys redirected through rowIndex; seekKey then refills the window from that key.
     * Running off either end parks the buffer there and returns false.
     */
    @Override
    protected boolean moveRelative(FetchBuffer contextPos, int offset) throws SQLException {
        byte[] currentRec;
        // newPos counts from window slot 0: with cursor 8 and offset 5 it is 13.
        int newPos = offset + contextPos.cursor;
        if ( 0 <= newPos && newPos < contextPos.filled ) {

            contextPos.cursor = newPos;
            currentRec = contextPos.rowIds[contextPos.cursor];

            return true;

        }
        else {

            if ( newPos > 0 ) {

                if ( contextPos.filled > 0 ) {
                    currentRec = contextPos.rowIds[contextPos.filled - 1];
                    // newPos now counts steps beyond the last buffered row: with 10 rows filled,
                    // 13 becomes 4.
                    newPos -= contextPos.filled - 1;

                }
                else
                {
                    currentRec = contextPos.rowIds[0];
                }

                // The cursor is already at the past-end key, so any forward move ends there.
                if ( recnoOf( currentRec ) == beforeFirstIndex )
                {
                    moveToEnd( contextPos );
                    return false;
                }
                else if ( recnoOf( currentRec ) >= 0 ) {

                    while ( newPos > 0 ) {
                        // Stepping one row at a time lets the walk stop at endMarker while keeping
                        // the leftover count in newPos.
                        currentRec = moveBy( currentRec, 1 );
                        if ( currentRec == endMarker() ) {
                            break;
                        }
                        newPos--;
                    }

                    // past the last stored record: continue into pending inserts
                    if ( currentRec == endMarker()
                    ) {

                        // After the last stored row, one remaining step lands on insert 0, so a
                        // newPos of k selects insert k-1; more steps than there are inserts means
                        // past the end.
                        if ( newPos > ( insertedRecords.entries.size() ) ) {
                            moveToEnd( contextPos );
                            return false;
                        }


                        currentRec = ( ( KeyedEntry ) insertedRecords.entries.get( newPos - 1 ) ).key;

                    }

                }
                else
                {

                    // From a pending insert, a forward move stays within insertedRecords: from
                    // index 1, two steps land on insert 3 if at least 4 exist.
                    int byInsIndex = insertedRecords.indexOf( currentRec );
                    if ( byInsIndex >= 0 ) {
                        newPos += byInsIndex;

                        if ( newPos >= insertedRecords.entries.size() )
                        {
                            moveToEnd( contextPos );
                            return false;
                        }

                        currentRec = ( ( KeyedEntry ) insertedRecords.entries.get( newPos ) ).key;

                    }
                    else {
                        boolean notExists = true;

                        if ( tableOptions.cacheMode == 1 )
                        {
                            // Negative keys count down as inserts advance, so a forward move
                            // subtracts newPos from the record number before the rowIndex lookup.
                            byte[] byIdentifiers = makeKey( recnoOf( currentRec ) - newPos );

                            currentRec = ( byte[] ) rowIndex.get( byIdentifiers );

                            if ( currentRec != null ) {
                                notExists = false;
                            }

                        }

                        if ( notExists
                        ) {
                            moveToEnd( contextPos );
                            return false;
                        }
                    }

                }

            }
            else
            {

                // Backward moves start from window slot 0, which newPos is already relative to.
                currentRec = contextPos.rowIds[0];
                if ( recnoOf( currentRec ) < 0 ) {
                    int inRecIndex = insertedRecords.indexOf( currentRec );
                    if ( inRecIndex >= 0 ) {
                        newPos += inRecIndex;
                        if ( newPos >= 0 ) {
                            currentRec = ( ( KeyedEntry ) insertedRecords.entries.get( newPos ) ).key;
                        }
                        else {

                            // Going back 3 from insert 1 gives newPos -2, which leaves the
                            // inserts. The walk continues from the last stored row, and newPos++
                            // counts that row as one step, leaving -1 for moveBy.
                            currentRec = moveBy( endMarker(), -1 );
                            // Reaching the begin marker ends the move before the first record.
                            if ( currentRec == beginMarker() ) {
                                moveToFirst( contextPos );
                                return false;
                            }
                            newPos++;
                        }
                    }
                    else {
                        boolean notExists = true;

                        if ( tableOptions.cacheMode == 1 ) {
                            // Moving backward adds newPos, the mirror of the forward lookup, since
                            // newPos is not positive here.
                            byte[] byNonVisibleRecordNumber = makeKey( recnoOf( currentRec ) + newPos );
                            currentRec = ( byte[] ) rowIndex.get( byNonVisibleRecordNumber );
                            if ( currentRec != null ) {
                                notExists = false;
                            }

                        }

                        if ( notExists ) {

                            // A negative key with no redirect falls back to the last stored row.
                            currentRec = moveBy( endMarker(), -1 );

                        }

                        if ( currentRec == beginMarker() ) {
                            moveToFirst( contextPos );
                            return false;
                        }
                        newPos++;
                    }
                }

                // For a stored row, moveBy covers the remaining backward distance in one call.
                if ( recnoOf( currentRec ) > 0 ) {
                    currentRec = moveBy( currentRec, newPos );

                    if ( currentRec == beginMarker() ) {
                        moveToFirst( contextPos );
                        return false;
                    }
                }

            }
        }

        // The window is reloaded from the chosen key with contextPos.rows records.
        return seekKey( currentRec, contextPos, contextPos.rows );

    }

    /**
     * Overlays pending edits on the rows just loaded by matching each buffered row id against
     * recordsByKey.
     */
    protected void refillWindow(FetchBuffer contextPos) throws SQLException {
        if ( updatedRecords.size() > 0 ) {
            KeyedEntry pair = null;
            for ( int i = 0; i < contextPos.filled; i++ ) {
                pair = ( KeyedEntry ) recordsByKey.get( contextPos.rowIds[i] );
                if ( pair != null ) {
                    contextPos.setRow( i, pair.data );
                }
            }
        }
    }


    /**
     * Loads up to maxRecords rows starting at key. Record number 0 means before the first row, and
     * anything at or below beforeFirstIndex means past the end. Positive keys read stored rows;
     * negative keys read pending inserts or, in cacheMode 1, follow rowIndex.
     */
    @Override
    protected boolean seekKey(byte[] key, FetchBuffer contextPos, int maxRecords) throws SQLException {


        int recno = recnoOf( key );
        if ( recno == 0 ) {
            moveToFirst( contextPos );

            return false;
        }
        else if ( recno <= beforeFirstIndex )
        {
            moveToEnd( contextPos );
            return false;
        }
        else {

            if ( recno > 0 ) {
                super.seekKey( key, contextPos, maxRecords );

                if ( contextPos.filled > 0 ) {

                    refillWindow( contextPos );

                }

                // fill the rest of the window with pending inserts
                if ( maxRecords > contextPos.filled ) {
                    // This branch takes inserts from insertedRecords index 0: with maxRecords 10,
                    // 7 stored rows and 5 inserts, inserts 0 to 2 fill slots 7 to 9.
                    int needed = maxRecords - contextPos.filled;
                    if ( needed > insertedRecords.entries.size() ) {
                        needed = insertedRecords.entries.size();
                    }
                    KeyedEntry insertedRow;
                    for ( int i = 0; i < needed; i++ ) {
                        insertedRow = ( KeyedEntry ) insertedRecords.entries.get( i );
                        contextPos.rowIds[contextPos.filled] = com.valsalia.global.ArrayUtil.cloneBytes( insertedRow.key );
                        contextPos.setRow( contextPos.filled, insertedRow.data );
                        contextPos.filled++;
                    }
                }

            }
            else {

                int unInsIndex = insertedRecords.indexOf( key );
                if ( unInsIndex >= 0 ) {
                    // The window is cleared before it is filled from inserts only.
                    contextPos.cursor = 0;
                    contextPos.filled = 0;
                    contextPos.clearRange( 0, maxRecords );
                    // The count is capped at the inserts left from unInsIndex: with 5 inserts,
                    // index 3 and maxRecords 10, 2 rows are loaded.
                    if ( maxRecords > ( insertedRecords.entries.size() - unInsIndex ) ) {
                        maxRecords = insertedRecords.entries.size() - unInsIndex;
                    }
                    KeyedEntry unIRec;
                    for ( int i = 0; i < maxRecords; i++ ) {
                        unIRec = ( KeyedEntry ) insertedRecords.entries.get( unInsIndex + i );

                        contextPos.rowIds[contextPos.filled] = unIRec.key;
                        contextPos.setRow( contextPos.filled, unIRec.data );
                        contextPos.filled++;
                    }

                }
                else {

                    boolean notExist = true;

                    if ( tableOptions.cacheMode == 1 )
                    {
                        byte[] byNonVisibleRecordNumber = ( byte[] ) rowIndex.get( key );
                        if ( byNonVisibleRecordNumber != null ) {

                            // Recurses on the key this insert was moved to.
                            return seekKey( byNonVisibleRecordNumber, contextPos, maxRecords );


                        }

                    }

                    if ( notExist ) {
                        moveToEnd( contextPos );
                        return false;
                    }

                }

            }

        }

        // True only if at least one row was loaded.
        return contextPos.filled > 0;

    }

}
