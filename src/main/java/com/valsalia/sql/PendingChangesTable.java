package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

/**
 * Keeps uncommitted inserts and updates in memory on top of the stored table; reads, counts,
 * filters and cursor moves merge them in until commit or rollback drops them.
 */
public class PendingChangesTable extends DataTable {

    private PendingRecordList insertedRecords = new PendingRecordList();
    private com.valsalia.global.ObjectArrayList updatedRecords = new com.valsalia.global.ObjectArrayList();
    private com.valsalia.global.ObjectHashTable recordsByKey = new com.valsalia.global.ObjectHashTable();
    private com.valsalia.global.ObjectHashTable rowIndex = new com.valsalia.global.ObjectHashTable();
    /**
     * Pending insert keys count down from -1; previousRecord hands out the current value and then
     * decrements it, so this always holds the next unused negative number and marks the end
     * position.
     */
    private int beforeFirstIndex = -1;

    PendingChangesTable(StatementHandle statement, String type, QualifiedName fn, int openMode, com.valsalia.concurrent.ConcurrencyConfig conf) {
        super( statement, type, fn, openMode, conf );

    }

    /**
     * A second change to a record already held replaces its data in place, so each record number
     * appears at most once in the pending lists.
     */
    public void updateRecord(int changedaction, RecordPair newRec) throws SQLException {

        // records with a negative number are pending inserts
        if ( recnoOf( newRec.recno ) < 0 ) {

            RecordPair at = insertedRecords.find( newRec.recno );
            if ( at != null )
            {
                at.data = newRec.data;
            }
            else {
                insertedRecords.add( newRec );
            }

        }
        else {

            RecordPair pair = ( RecordPair ) recordsByKey.get( newRec.recno );

            if ( pair != null ) {
                pair.data = newRec.data;
            }
            else {
                updatedRecords.add( newRec );
                recordsByKey.put( newRec.recno, newRec );
            }

        }

        // Key maintenance is chosen by action code: 'I' and -77 add a key for the new data, 'M'
        // removes the key of the old data, and 'L' swaps old for new. Any other code leaves the
        // index untouched.
        if ( keyIndex != null ) {
            switch ( changedaction ) {
                case -77 :
                case 'I' :
                    keyIndex.addKey( decodeRecno( newRec.recno ), newRec.data, 0, newRec.data.length, tableInfo.userOption, tableInfo.charset );
                    break;
                case 'M' :
                    keyIndex.removeKey( decodeRecno( newRec.recno ), newRec.oldData, 0, newRec.oldData.length, tableInfo.userOption, tableInfo.charset );
                    break;
                case 'L' :
                    keyIndex.replaceKey( decodeRecno( newRec.recno ), newRec.oldData, 0, newRec.oldData.length, newRec.data, 0, newRec.data.length, tableInfo.userOption, tableInfo.charset );
                    break;

            }
        }
    }

    /**
     * For a pending insert the record is dropped from the insert list together with its index key.
     * For a stored record only one already held in recordsByKey is patched; an unknown number is
     * ignored.
     */
    public void applyUpdate(RecordChange updatedRec) throws SQLException {
        if ( recnoOf( updatedRec.recno ) < 0 ) {

            RecordPair inRec = insertedRecords.remove( updatedRec.recno );
            if ( inRec != null && keyIndex != null ) {
                keyIndex.removeKey( decodeRecno( inRec.recno ), inRec.data, 0, inRec.data.length, tableInfo.userOption, tableInfo.charset );

            }

        }
        else {

            RecordPair oldRec = ( RecordPair ) recordsByKey.get( updatedRec.recno );

            if ( oldRec != null ) {

                if ( keyIndex != null ) {
                    keyIndex.replaceKey( decodeRecno( oldRec.recno ), oldRec.data, 0, oldRec.data.length, updatedRec.data, 0, updatedRec.data.length, tableInfo.userOption, tableInfo.charset );
                }

                oldRec.data = updatedRec.data;

            }
        }
    }

    /**
     * A stored record with no pending change returns ojb as it is. A pending insert that is not
     * found is looked up through rowIndex when rowMode is 1, and fails otherwise.
     */
    public byte[] getRecordData(byte[] recno, byte[] ojb) throws SQLException {

        RecordPair aRec = ( recnoOf( recno ) < 0 ) ? insertedRecords.find( recno ) : ( RecordPair ) recordsByKey.get( recno );

        if ( aRec == null ) {
            if ( recnoOf( recno ) >= 0 ) {
                return ojb;
            }

            if ( tableOptions.rowMode == 1 ) {

                byte[] recbmno = ( byte[] ) rowIndex.get( recno );
                if ( recbmno != null ) {

                    // rowIndex maps an insert key that has been written out to its real record
                    // number, so the read follows that mapping.
                    return getRecordData( recbmno, ojb );
                }

            }

            if ( aRec == null ) {
                throw SQLState.SQLException( "Failed to go Record " + com.valsalia.global.EncodingUtils.decode( recno, null ) + " of table " + getTableName(), 393216 );
            }
        }


        // The caller gets a copy, so changing the returned bytes cannot alter the pending data.
        return com.valsalia.global.ArrayUtil.cloneBytes( aRec.data );
    }

    @Override
    public int getRecordCount(boolean isDistinct) throws SQLException {

        // Pending inserts are added on top of the stored count, including inserts whose data is
        // marked deleted.
        return getBaseRecordCount( isDistinct ) + insertedRecords.entries.size();
    }

    /**
     * Called once an insert has been written out: its key is taken out of the index, and with
     * rowMode 1 the old negative key is mapped to the new one so cursors holding it still resolve.
     */
    protected void notifyUpdate(byte[] recno, RecordChange upc) throws SQLException {
        RecordPair nir = insertedRecords.remove( recno );
        if ( nir != null ) {
            if ( keyIndex != null ) {
                keyIndex.removeKey( decodeRecno( nir.recno ), nir.data, 0, nir.data.length, tableInfo.userOption, tableInfo.charset );
            }
            if ( tableOptions.rowMode == 1 ) {
                rowIndex.put( recno, upc.recno );
            }


        }

    }

    @Override
    public void commit() {
        clearRecords();
    }

    @Override
    public void rollback() {
        clearRecords();
    }

    /**
     * Commit and rollback both throw away every pending change and the key index; each held record
     * is released before its list is cleared.
     */
    private void clearRecords() {
        for ( int i = 0; i < insertedRecords.entries.size(); i++ ) {
            releaseRecord( ( ( RecordPair ) insertedRecords.entries.get2( i ) ).recno );
        }
        insertedRecords.clear();

        for ( int i = 0; i < updatedRecords.size(); i++ ) {
            releaseRecord( ( ( RecordPair ) updatedRecords.get2( i ) ).recno );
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
     * Both loops index byteTable with their own loop counter, so an updated record at position i
     * writes to the same slot as the insert at position i.
     */
    protected void flushRecords(KeyBuffer byteTable) throws SQLException {

        for ( int i = 0; i < insertedRecords.entries.size(); i++ ) {
            RecordPair nir = ( RecordPair ) insertedRecords.entries.get2( i );
            if ( !RecordUtil.isDeleted( nir.data ) ) {
                keyIndex.loadRecord( decodeRecno( nir.recno ), nir.data, 0, nir.data.length );
                byteTable.setValue( com.valsalia.aggregate.Operators.evaluate( byteTable.getValue(), tableInfo.userOption, tableInfo.charset ), i, tableInfo.charset );
            }

        }

        for ( int i = 0; i < updatedRecords.size(); i++ ) {

            RecordPair pair = ( RecordPair ) updatedRecords.get2( i );
            if ( !RecordUtil.isDeleted( pair.data ) ) {
                keyIndex.loadRecord( decodeRecno( pair.recno ), pair.data, 0, pair.data.length );
                byteTable.setValue( com.valsalia.aggregate.Operators.evaluate( byteTable.getValue(), tableInfo.userOption, tableInfo.charset ), i, tableInfo.charset );
            }

        }

    }

    /**
     * Tries the pending update for unqIden first. It is kept only when it is not deleted, passes
     * kk.filter, and its key bytes equal row; otherwise the index is searched, where 0 means no
     * match and yields null.
     */
    public byte[] lookupRecord(byte[] unqIden, byte[] row, Object o, RecordBuffer b, IndexKey kk, int i, String collate) throws SQLException {

        Object nRow = null;
        if ( unqIden != null ) {

            RecordPair byPair = ( RecordPair ) recordsByKey.get( unqIden );
            if ( byPair != null ) {
                if ( RecordUtil.isDeleted( byPair.data ) ) {
                    unqIden = null;
                }
                else {
                    // b is shared, so loading and evaluating against it are done under one lock.
                    synchronized ( b ) {
                        b.load( byPair.recno, byPair.data );
                        if ( kk.filter != null && !com.valsalia.aggregate.Operators.evaluateBoolean( kk.filter, i, collate ) ) {
                            unqIden = null;
                        }
                        else {

                            nRow = com.valsalia.aggregate.Operators.evaluate( kk.expression, i, collate );
                        }
                    }

                    if ( unqIden != null ) {
                        if ( !( com.valsalia.global.ArrayUtil.equalBytes( kk.toBytes( nRow, collate ), row ) ) ) {
                            unqIden = null;
                        }
                    }

                }

            }
        }

        if ( unqIden == null ) {
            KeyBuffer subTable = createKeyBuffer( kk );
            int recNo = keyIndex.search( subTable, o, tableInfo, tableInfo.charset );

            if ( recNo != 0 ) {
                unqIden = encodeRecno( recNo );
            }
        }
        return unqIden;
    }

    protected static void setCurrentRecord(RecordWindow cPos, RecordPair pair) {
        cPos.keys[0] = pair.recno;
        cPos.setRow( 0, pair.data );
    }

    protected int getBaseRecordCount(boolean isDistinct) throws SQLException
    {
        return super.getRecordCount( isDistinct );
    }

    protected boolean hasNoChanges() {
        return updatedRecords.size() == 0 && insertedRecords.entries.size() == 0;
    }

    @Override
    protected ResultRows filterRows(QueryContext contextPos, Object[] indices, int[] wherePart, int userOption) throws SQLException {
        if ( hasNoChanges() ) {
            return super.filterRows( contextPos, indices, wherePart, userOption );
        }

        WhereClause where = ( WhereClause ) indices[wherePart[0]];

        // The first WHERE part seeds the key set, and each further part narrows it; the loop stops
        // early once the set is empty.
        KeySet fv = findKeys( contextPos, where, userOption, true );
        int storeMode = where.joinMode;

        KeySet fvNext;
        for ( int osIndex = 1; osIndex < wherePart.length && ( fv.size() != 0 ); fv = fvNext ) {
            fvNext = chainFilter( storeMode, contextPos, fv, ( WhereClause ) indices[wherePart[osIndex]], userOption );

            osIndex++;
        }

        return fv.toRows( where.maxRows );

    }

    private final KeySet chainFilter(int storeMode, QueryContext contextPos, KeySet fv, WhereClause where, int c) throws SQLException {

        String subTable = null;

        // small key sets are checked row by row instead of joined
        if ( fv.size() <= 8 ) {

            com.valsalia.collection.KeyVector unqIdentVectorTemp = collectMatching( ( RecordWindow ) contextPos, fv, where, c );

            return new KeyVectorSet( subTable, unqIdentVectorTemp, fv.flags );

        }

        return KeySetJoin.join( subTable, storeMode, fv, findKeys( contextPos, where, c, true ) );
    }

    private com.valsalia.collection.KeyVector collectMatching(RecordWindow contextPos, KeySet fv, com.valsalia.aggregate.BinaryOperation where, int c) throws SQLException {

        com.valsalia.collection.KeyVector unqIdentVectorTemp = new com.valsalia.collection.KeyVector( fv.size() );

        fv.rewind();
        while ( fv.next() )
        {

            if ( seekKey( fv.current(), contextPos, 1 ) ) {

                if ( !RecordUtil.isDeleted( contextPos.rows[0] ) ) {
                    if ( com.valsalia.aggregate.Operators.evaluateBoolean( where, c, collation ) ) {
                        unqIdentVectorTemp.add( fv.current() );
                    }
                }
            }

        }

        return unqIdentVectorTemp;
    }

    @Override
    protected KeySet findKeys(QueryContext contextPos, WhereClause where, int userOption, boolean suggestGiveDh) throws SQLException {

        KeySet fv = super.findKeys( contextPos, where, userOption, suggestGiveDh );
        return applyPendingChanges( fv, ( RecordWindow ) contextPos, where, userOption, collation );
    }

    /**
     * Merges pending changes into a key set from the stored table: updated rows that are deleted
     * or no longer match are removed, updated rows that now match are put first, and matching live
     * inserts are added at the end.
     */
    protected KeySet applyPendingChanges(KeySet fv, RecordWindow contextPos, WhereClause where, int userOption, String collate) throws SQLException {

        if ( !( updatedRecords.size() == 0 && insertedRecords.entries.size() == 0 ) && ( fv.size() != 0 ) ) {

            // Window slot 0 is the scratch row that setCurrentRecord fills for each match test.
            contextPos.position = 0;
            contextPos.count = 1;

            com.valsalia.collection.KeyVector unqIds = new com.valsalia.collection.KeyVector( 16 );
            com.valsalia.global.IntList invalidIds = new com.valsalia.global.IntList();
            com.valsalia.collection.KeyVector newUnqIds = new com.valsalia.collection.KeyVector( 16 );

            if ( updatedRecords.size() > 0 ) {
                com.valsalia.global.SortedKeyArray sortedArray;

                RecordPair byPair;
                if ( fv instanceof KeyVectorSet ) {
                    sortedArray = ( ( KeyVectorSet ) fv ).sortedKeys();
                }
                else {
                    fv.copyTo( unqIds );
                    sortedArray = unqIds.toSorted();
                }

                for ( int i = 0; i < updatedRecords.size(); i++ ) {
                    byPair = ( ( RecordPair ) updatedRecords.get2( i ) );
                    if ( RecordUtil.isDeleted( byPair.data ) ) {

                        // invalidIds holds positions in sortedArray, which are used as positions
                        // in unqIds, so this relies on unqIds having the same order as
                        // sortedArray.
                        int index = sortedArray.indexOf( byPair.recno );

                        if ( index >= 0 ) {
                            invalidIds.add( index );
                        }

                    }
                    else {

                        setCurrentRecord( contextPos, byPair );
                        if ( com.valsalia.aggregate.Operators.evaluateBoolean( where, userOption, collate ) ) {

                            newUnqIds.add( byPair.recno );
                        }
                        else {
                            int index = sortedArray.indexOf( byPair.recno );
                            if ( index >= 0 ) {
                                invalidIds.add( index );
                            }
                        }
                    }
                }

                // Nothing removed, added or inserted means the original set can be returned
                // unchanged.
                if ( !( invalidIds.allocate() != 0 || newUnqIds.size() != 0 || insertedRecords.entries.size() != 0 ) )
                {
                    return fv;
                }

                if ( unqIds.size() == 0 ) {
                    fv.copyTo( unqIds );
                }

                if ( invalidIds.allocate() > 0 ) {
                    // Removing from the highest position downward keeps the positions still
                    // waiting to be removed valid.
                    invalidIds.sort();
                    for ( int i = invalidIds.allocate() - 1; i >= 0; i-- ) {

                        unqIds.removeAt( invalidIds.resolve( i ) );
                    }
                }

                if ( newUnqIds.size() > 0 ) {
                    unqIds.insertAll( 0, newUnqIds );
                }

            }
            else {
                fv.copyTo( unqIds );
            }

            if ( insertedRecords.entries.size() > 0 ) {

                RecordPair byPair;
                for ( int k = 0; k < insertedRecords.entries.size(); k++ ) {
                    byPair = ( RecordPair ) insertedRecords.entries.get2( k );
                    if ( !RecordUtil.isDeleted( byPair.data ) ) {
                        setCurrentRecord( contextPos, byPair );
                        if ( com.valsalia.aggregate.Operators.evaluateBoolean( where, userOption, collate ) ) {
                            unqIds.add( byPair.recno );
                        }
                    }
                }
            }


            fv = new KeyVectorSet( fv.name, unqIds, fv.flags );
            return fv;
        }
        else {
            return fv;
        }

    }

    public byte[] previousRecord() {
        return makeKey( beforeFirstIndex-- );
    }

    protected int getRecordKey(Cursor cursor) throws SQLException {
        return ( ( RecnoCursor ) cursor ).recnos[cursor.position];
    }

    @Override
    protected void moveToFirst(RecordWindow contextPos) throws SQLException {
        contextPos.keys[0] = this.beginMarker();
        contextPos.position = 0;
        contextPos.count = 0;
    }

    @Override
    protected void moveToEnd(RecordWindow contextPos) throws SQLException {
        contextPos.keys[0] = makeKey( beforeFirstIndex );
        contextPos.position = 0;
        contextPos.count = 0;
    }

    /**
     * Moves within the loaded window when it can. Otherwise it walks forward through stored
     * records and then pending inserts, or backward from inserts into stored records. When it runs
     * off either end it parks the window at the first or end marker and returns false.
     */
    @Override
    protected boolean moveRelative(RecordWindow contextPos, int offset) throws SQLException {
        byte[] currentRec;
        int newPos = offset + contextPos.position;
        if ( 0 <= newPos && newPos < contextPos.count ) {

            contextPos.position = newPos;
            currentRec = contextPos.keys[contextPos.position];

            return true;

        }
        else {

            if ( newPos > 0 ) {

                if ( contextPos.count > 0 ) {
                    currentRec = contextPos.keys[contextPos.count - 1];
                    // Example: count 5, position 2, offset 6 gives newPos 8; measured from the
                    // last loaded row this becomes 8 - 4 = 4 further steps.
                    newPos -= contextPos.count - 1;

                }
                else
                {
                    currentRec = contextPos.keys[0];
                }

                if ( recnoOf( currentRec ) == beforeFirstIndex )
                {
                    moveToEnd( contextPos );
                    return false;
                }
                else if ( recnoOf( currentRec ) >= 0 ) {

                    while ( newPos > 0 ) {
                        currentRec = moveBy( currentRec, 1 );
                        if ( currentRec == endMarker() ) {
                            break;
                        }
                        newPos--;
                    }

                    // past the last stored record: continue into pending inserts
                    if ( currentRec == endMarker()
                    ) {

                        if ( newPos > ( insertedRecords.entries.size() ) ) {
                            moveToEnd( contextPos );
                            return false;
                        }


                        // newPos is what remains after the last stored record, counted from 1, so
                        // remaining 1 is the first insert.
                        currentRec = ( ( RecordPair ) insertedRecords.entries.get2( newPos - 1 ) ).recno;

                    }

                }
                else
                {

                    int byInsIndex = insertedRecords.indexOf( currentRec );
                    if ( byInsIndex >= 0 ) {
                        newPos += byInsIndex;

                        if ( newPos >= insertedRecords.entries.size() )
                        {
                            moveToEnd( contextPos );
                            return false;
                        }

                        currentRec = ( ( RecordPair ) insertedRecords.entries.get2( newPos ) ).recno;

                    }
                    else {
                        boolean notExists = true;

                        if ( tableOptions.rowMode == 1 )
                        {
                            // A written-out insert is located through its old negative key, moving
                            // it by newPos to find the target key.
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

                currentRec = contextPos.keys[0];
                if ( recnoOf( currentRec ) < 0 ) {
                    int inRecIndex = insertedRecords.indexOf( currentRec );
                    if ( inRecIndex >= 0 ) {
                        newPos += inRecIndex;
                        if ( newPos >= 0 ) {
                            currentRec = ( ( RecordPair ) insertedRecords.entries.get2( newPos ) ).recno;
                        }
                        else {

                            currentRec = moveBy( endMarker(), -1 );
                            if ( currentRec == beginMarker() ) {
                                moveToFirst( contextPos );
                                return false;
                            }
                            newPos++;
                        }
                    }
                    else {
                        boolean notExists = true;

                        if ( tableOptions.rowMode == 1 ) {
                            byte[] byNonVisibleRecordNumber = makeKey( recnoOf( currentRec ) + newPos );
                            currentRec = ( byte[] ) rowIndex.get( byNonVisibleRecordNumber );
                            if ( rowIndex.get( currentRec ) != null ) {
                                notExists = false;
                            }

                        }

                        if ( notExists ) {

                            currentRec = moveBy( endMarker(), -1 );

                        }

                        if ( currentRec == beginMarker() ) {
                            moveToFirst( contextPos );
                            return false;
                        }
                        newPos++;
                    }
                }

                // Only a stored record number is moved with moveBy here; an insert position
                // reached above is used as it is.
                if ( recnoOf( currentRec ) > 0 ) {
                    currentRec = moveBy( currentRec, newPos );

                    if ( currentRec == beginMarker() ) {
                        moveToFirst( contextPos );
                        return false;
                    }
                }

            }
        }

        return seekKey( currentRec, contextPos, contextPos.fetchSize );

    }

    /**
     * Swaps rows loaded from storage for their pending updated data, so a read sees the
     * uncommitted values.
     */
    protected void refillWindow(RecordWindow contextPos) throws SQLException {
        if ( updatedRecords.size() > 0 ) {
            RecordPair pair = null;
            for ( int i = 0; i < contextPos.count; i++ ) {
                pair = ( RecordPair ) recordsByKey.get( contextPos.keys[i] );
                if ( pair != null ) {
                    contextPos.setRow( i, pair.data );
                }
            }
        }
    }


    @Override
    protected boolean seekKey(byte[] key, RecordWindow contextPos, int maxRecords) throws SQLException {


        int recno = recnoOf( key );
        // Record number 0 is the before-first position and every number at or below
        // beforeFirstIndex is past the end; both leave an empty window.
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

                if ( contextPos.count > 0 ) {

                    refillWindow( contextPos );

                }

                // fill the rest of the window with pending inserts
                if ( maxRecords > contextPos.count ) {
                    int needed = maxRecords - contextPos.count;
                    if ( needed > insertedRecords.entries.size() ) {
                        needed = insertedRecords.entries.size();
                    }
                    RecordPair insertedRow;
                    for ( int i = 0; i < needed; i++ ) {
                        insertedRow = ( RecordPair ) insertedRecords.entries.get2( i );
                        contextPos.keys[contextPos.count] = com.valsalia.global.ArrayUtil.cloneBytes( insertedRow.recno );
                        contextPos.setRow( contextPos.count, insertedRow.data );
                        contextPos.count++;
                    }
                }

            }
            else {

                int unInsIndex = insertedRecords.indexOf( key );
                if ( unInsIndex >= 0 ) {
                    contextPos.position = 0;
                    contextPos.count = 0;
                    contextPos.prepare( 0, maxRecords );
                    // Example: 10 inserts, the key at index 7 and maxRecords 5 loads only the 3
                    // rows from index 7 on.
                    if ( maxRecords > ( insertedRecords.entries.size() - unInsIndex ) ) {
                        maxRecords = insertedRecords.entries.size() - unInsIndex;
                    }
                    RecordPair unIRec;
                    for ( int i = 0; i < maxRecords; i++ ) {
                        unIRec = ( RecordPair ) insertedRecords.entries.get2( unInsIndex + i );

                        contextPos.keys[contextPos.count] = unIRec.recno;
                        contextPos.setRow( contextPos.count, unIRec.data );
                        contextPos.count++;
                    }

                }
                else {

                    boolean notExist = true;

                    if ( tableOptions.rowMode == 1 )
                    {
                        byte[] byNonVisibleRecordNumber = ( byte[] ) rowIndex.get( key );
                        if ( byNonVisibleRecordNumber != null ) {

                            // A key already written out is reached through its new record number.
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

        return contextPos.count > 0;

    }

}
