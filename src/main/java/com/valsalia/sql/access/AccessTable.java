/*
 * Opens a table stored in a paged database file through a static cache shared by all instances,
 * and lets the SQL layer read, insert, update and delete its rows. openTable builds a key from the
 * file, table name and major code, then gets the table from the cache. The constructor ranks the
 * columns, and applyDefaults and prepareIndexes bind the default and calculated expressions and
 * fill the index name map before queries use them. Each write takes a table lock from the
 * connection, plus a row lock when the transaction demands it. It then either writes at once or
 * records a RecordOperation; unlockTable applies that operation at commit and rollbackOperation
 * reverses it. Referential integrity is enforced by running SQL on the statement's connection
 * against key lists that loadForeignKeys reads once from the database metadata.
 */
package com.valsalia.sql.access;

import com.valsalia.concurrent.AccessModes;
import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileFactory2;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.concurrent.ObjectCache;
import com.valsalia.concurrent.RegionLock;
import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.aggregate.Expression;
import com.valsalia.aggregate.Identifier;
import com.valsalia.aggregate.Operators;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.Constants;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.global.IntList;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.IndexMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.SQLState;
import com.valsalia.sql.AccessHandler;
import com.valsalia.sql.BaseTable;
import com.valsalia.sql.ColumnRef;
import com.valsalia.sql.ColumnSource;
import com.valsalia.sql.CompositeCondition;
import com.valsalia.sql.Condition;
import com.valsalia.sql.ColumnMeta;
import com.valsalia.sql.KeyedEntry;
import com.valsalia.sql.PendingChangesTable;
import com.valsalia.sql.RecordOperation;
import com.valsalia.sql.FetchBuffer;
import com.valsalia.sql.ResourceUtil;
import com.valsalia.sql.ResultColumn;
import com.valsalia.sql.RowAccessor;
import com.valsalia.sql.RowRef;
import com.valsalia.sql.RowSet;
import com.valsalia.sql.SingleCondition;
import com.valsalia.sql.SqlStatement;
import com.valsalia.sql.TransactionOperation;
import com.valsalia.sql.TransactionContext;
import com.valsalia.sql.common.AbstractColumn;
import com.valsalia.sql.common.QualifiedName;
import com.valsalia.sql.common.ArrayResultSet;
import com.valsalia.sql.common.SqlIdentifier;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Supplies the page-file specifics that BaseTable leaves open: row id layout, column decoding,
 * locking and the three write paths with their commit and rollback counterparts.
 */
public class AccessTable extends BaseTable {

    /**
     * Static, so openTable, findOpen, flushCache and every instance's getManager all see the same
     * set of open tables.
     */
    private static transient ObjectCache tableCache = new ObjectCache(new ResourceOpener());

    @Override
    protected ObjectCache getManager() {
        return tableCache;
    }

    protected static final void flushCache() {
        // After clearing, the next openTable for any key goes through getOrLoad again instead of
        // reusing an entry.
        tableCache.clear();
    }

    // File Part
    AccessConnection dataFile = null;

    // Table Part
    AccessDatabase tableDef = null;
    /**
     * Row holder that bound default and calculated expressions read from. Only applyDefaults
     * creates it, and only when some column has an expression default or a calculated result.
     * fetchRow, insertRecord and updateRecord synchronize on it, because they all share one
     * instance.
     */
    private RowRef evaluator = null;
    /**
     * Maps a column number to that column's rank once the columns are ordered by their decimals
     * value; filled by the constructor and read by openColumn.
     */
    private IntIntMap rowOrder = null;

    /**
     * The cache key of an open table: the database file, the table name (ignoring case) and the
     * buffer size it is opened with.
     */
    private static String resolveChild(DbFile dbFile, int majorCode, String tableName) throws SQLException {
        // Example: path "/data/shop.db", table "Orders" and majorCode 16 give
        // "/data/shop.db/orders" followed by the single character with code 16. Because majorCode
        // is cast to char, values above 65535 wrap around.
        return dbFile.getFullPath() + '/' + tableName.toLowerCase() + (char) majorCode;
    }

    /**
     * The table as it is open in the shared cache, or null when it is not open.
     */
    protected static final Object findOpen(int majorCode, DbFile dbFile, String tableName, int mode, FileOptions options) throws SQLException {
        // A plain lookup with the same key openTable builds; nothing is loaded or locked, and mode
        // and options do not affect the result.
        return tableCache.getCache().get(resolveChild(dbFile, majorCode, tableName));
    }

    protected static final Object openTable(int majorCode, DbFile dbFile, String tableName, int mode, FileOptions options) throws SQLException {
        String cookie = resolveChild(dbFile, majorCode, tableName);
        // The file and the table name reach the loader as a two-element array, together with the
        // requested mode and options.
        Object table = tableCache.getOrLoad(cookie, majorCode, new Object[]{dbFile, tableName}, mode, options);
        // A table still open for another connection is checked against this connection's key.
        if (table instanceof AccessTable) FileFactory2.checkKey(((AccessTable) table).dataFile.getStore(), options);
        // A null from getOrLoad means no table was obtained, and this is reported as exceeding
        // options.lockTimeout milliseconds.
        if (table != null) return table;
        throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + options.lockTimeout + " msecs to open a table of " + dbFile.getBaseName() + ".", 721152);
    }

    protected AccessTable(String tableName, AccessConnection file, AccessDatabase tableDef,
                          String mode, int n, int variant, int minor, int drivers, int version) throws SQLException {

        super(tableName, mode, n, variant, minor, drivers, version);

        // closeAll later calls setRange with the same 6 on this connection.
        file.setFlags(6);

        dataFile = file;
        // For a writable mode, isPageLocked(3) is called on the connection before the table is
        // usable; setAccessMode repeats this call when it switches to a writable mode.
        if (AccessModes.isWritable(n)) {
            dataFile.isPageLocked(3);
        }

        this.tableDef = tableDef;

        // prepare sorting columns
        rowOrder = new IntIntMap(tableDef.fieldCount);
        // orderkeys holds each column's decimals value and keyorder holds the column numbers, so
        // sorting the first and carrying the second along gives the columns in rank order.
        int[] orderkeys = new int[tableDef.fieldCount]; Integer[] keyorder = new Integer[ tableDef.fieldCount];
        for ( int i = 0; i < tableDef.fieldCount; ++i) { orderkeys[i] = tableDef.fields[i].decimals; keyorder[i] = new Integer(i); }
        ArrayUtil.sort(orderkeys, keyorder, 0, tableDef.fieldCount);
        // Example: decimals of columns 0, 1 and 2 are 5, 2 and 9. The sort gives keyorder [1, 0,
        // 2], so rowOrder becomes {1→0, 0→1, 2→2} and fields[1].digits = 0, fields[0].digits = 1,
        // fields[2].digits = 2.
        for ( int i = 0; i < tableDef.fieldCount; ++i) {
            rowOrder.put(keyorder[i].intValue(), i);
            // The same rank is stored in the field's digits, which lookupIndex returns for a
            // column name.
            tableDef.fields[keyorder[i].intValue()].digits = i;
        }
    }

    /**
     * Binds each column's default expression and calculated result to a shared row holder. For a
     * calculated column this must run before fetchRow, insertRecord or updateRecord, because they
     * synchronize on evaluator and only this method creates it.
     */
    protected synchronized void applyDefaults(FileOptions options) throws SQLException {
        // An explicit table name in options wins; indexOfColumn and loadForeignKeys pass this name
        // to findFieldIndex.
        tableName = options.tableName != null ? options.tableName : getName();

        if (tableDef.relations != null) {
            tableDef.relations.bindTable(this, tableName);
        }

        // bind the default values and the calculated columns
        QualifiedName qualifiedName = null;

        for (int i = 0; i < tableDef.fields.length; i++) {
            ColumnValue col = tableDef.fields[i];

            Object source = col.getValue();
            if ( source instanceof Expression) {
                // A default that is a bare identifier YES, NO or NOW, in any case, is treated as a
                // keyword: YES and NO become constant booleans, and NOW is replaced by the now()
                // function. The continue after each also skips binding that column's calculated
                // result.
                if ( source instanceof Identifier ) {
                    Identifier id1 = ((Identifier) source);
                    if ( "YES".equalsIgnoreCase( id1.getColumnName() ) ) {
                        id1.setValue( Boolean.TRUE); continue;
                    }
                    if ( "NO".equalsIgnoreCase( id1.getColumnName() ) ) {
                        id1.setValue( Boolean.FALSE); continue;
                    }
                    if ( "NOW".equalsIgnoreCase( id1.getColumnName() ) ) {
                        col.setValue(Operators.parseFunction("now")); continue;
                    }
                }

                // evaluator and qualifiedName are created together on first need, so qualifiedName
                // is set whenever bind is reached.
                if (evaluator == null) {
                    evaluator = new RowRef(this);
                    qualifiedName = new QualifiedName(getTableName());
                }
                ResourceUtil.bind(source, evaluator, this, qualifiedName);
            }

            // A calculated column's expression is bound against the same row holder that fetchRow
            // and the write paths load before evaluating it.
            if (col.result != null) {
                if (evaluator == null) {
                    evaluator = new RowRef(this);
                    qualifiedName = new QualifiedName(getTableName());
                }
                ResourceUtil.bind(col.result, evaluator, this, qualifiedName);
            }
        }
    }

    protected synchronized void prepareIndexes(boolean withoutQuerey, FileOptions options) throws SQLException {
        // Nothing happens unless withoutQuerey is true, so the index map is built only on that
        // path.
        if (!withoutQuerey) return;

        if (rowSet == null) {
            // The name-to-index map and the 200-entry object table are created together on the
            // first call.
            rowSet = new IndexMap(25); cache = new ObjectHashTable(200);
        }

        // The map is filled only while it is empty, so later calls leave it as it is. Index i
        // registers its columns under its own number i, which applyIndexUpdates later depends on.
        if ( withoutQuerey && tableDef.relations != null && rowSet.size() == 0) {
            synchronized (rowSet) {
                rowSet.clear();
                for ( int i = 0; i < tableDef.relations.statements.length; i++) {
                    tableDef.relations.statements[i].buildColumnIndex(getTableName(), rowSet, i);
                }
            }
        }
    }

    @Override
    protected int lookupIndex(ColumnSource pkt, String col) throws SQLException {
        // Returns the rank the constructor gave the column, or passes the negative not-found
        // result of indexOfColumn through unchanged.
        int col1 = indexOfColumn(col);
        if (col1 >= 0) return tableDef.fields[col1].digits;
        else return col1;
    }

    @Override
    protected ResultColumn openColumn(ColumnSource source, int n, String col) throws SQLException {
        // rowOrder turns column number n into its rank, which createColumn receives as digits and
        // uses as the index into tableDef.fields.
        return createColumn(source, n, source, rowOrder.get(n), col);
    }

    @Override
    protected int indexOfColumn(String name) {
        // Name resolution is scoped to tableName, the name applyDefaults settled on.
        return tableDef.findFieldIndex(name, tableName);
    }

    @Override
    protected AbstractColumn getColumnInfo(int i) {
        return tableDef.fields[i];
    }

    @Override
    protected ResultColumn createColumn(RowAccessor exp, int type, QualifiedName newtableName,
                                        int digits , String col) throws SQLException {
        checkCursor();

        // The cursor keeps the field definition, which fetchRow later reads back as its column
        // when decoding values.
        RowCursor cursor = new RowCursor(exp, type, newtableName, tableDef.fields[digits], col);
        cursor.columnFlags = tableDef.format;
        return cursor;
    }

    @Override
    protected int getDefaultBufferSize() {
        // Example: pageSize 4096 and lengthSum 100 give 4096 / 100 = 40, then / 2 = 20 rows. A
        // lengthSum of 3000 gives 1 / 2 = 0, which falls back to 8. A lengthSum of 0 skips the
        // division and keeps 8.
        int size = 8;
        if (tableDef.lengthSum > 0) {
            size = tableDef.pageSize / tableDef.lengthSum / 2;
            size = size > 0 ? size : 8;
        }
        return size;
    }

    @Override
    public int getColumnCount() {
        return tableDef.fieldCount;
    }

    @Override
    public void closeAll() throws SQLException {
        // The base close runs first. Under this object's lock the connection range is then
        // released, and dataFile and rowSet are dropped even if that release throws; tableDef is
        // cleared last on every path. After this, getRecordStore and getTableInfo throw the
        // closed-table error.
        try {
            super.closeAll();
            synchronized (this) {
                try {
                    if (dataFile != null) {
                        dataFile.setRange(6, 0);
                    }
                } finally {
                    this.dataFile = null;
                    this.rowSet = null;
                }
            }
        } finally {
            tableDef = null;
        }
    }

    @Override
    protected RegionLock acquireLock(Object owner, byte[] rowId, boolean r_w, int timeout) throws SQLException {
        // Without a lock store on the connection, a range lock on the record stream keyed by
        // makeRowKey is used; with one, the connection locks the page at the row's offset instead.
        if ( dataFile.lockStore == null) {
            return getRecordStore().lockRange(owner, makeRowKey(rowId), defaultKeyId(), r_w, timeout);
        } else {
            return dataFile.lockPage(this, getRowOffset(rowId), r_w);
        }
    }

    private long makeRowKey(byte[] rowId) throws SQLException {
        // The key is 2^56 + (row offset << 16) + row sequence. For example, offset 3 and sequence
        // 2 give 2^56 + 196608 + 2. A sequence above 65535 would run into the offset bits. The
        // header row stands at the table's definition page, so each table has its own.
        int offset = rowId == Constants.HEADER_ROWID ? tableDef.pageNumber : getRowOffset(rowId);
        return 72057594037927936L + ((long) offset << 16) + getRowSequence(rowId);
    }

    private long defaultKeyId() throws SQLException {
        // Every row lock taken through makeRowKey uses this same key id.
        return 1L;
    }

    protected BaseStream getRecordStore() throws SQLException {
        // A closed table and a cleared dataFile give the same error, so calls after closeAll fail
        // here.
        if ((!isClosed()) && dataFile != null) return dataFile.getStore();
        throw SQLState.SQLException("Failed to access table " + getTableName() + " for it has been closed.", 393216);
    }

    protected IndexCache getTableInfo() throws SQLException {
        if ((!isClosed()) && dataFile != null) return dataFile.catalog;
        throw SQLState.SQLException("Failed to access table " + getTableName() + " for it has been closed.", 393216);
    }

    @Override
    public DbFile getLockHandle() {
        // The file handle of the connection this table was opened on.
        return dataFile.dbFile;
    }

    @Override
    protected Condition openCursor(int i, ColumnRef col, String preffix) throws SQLException {
        // Index i's condition is built from the column's operator and right operand, with the
        // prefix passed through.
        return IndexPage.makeKeyCriteria(col.operator, tableDef.relations.statements[i], col.right, preffix);
    }

    @Override
    protected boolean isConditionUsable(int i, Condition cond, String preffix) throws SQLException {
        // Decides whether index i can serve cond, judged against the table definition and that
        // index statement.
        return ConditionChecker.check(cond, tableDef, tableDef.relations.statements[i], preffix);
    }

    @Override
    protected RowSet createRowSet(int i, ColumnRef col, Condition cond, String preffix, int bufferSize, String pwd) throws SQLException {
        // Reading is delegated to the definition for index i on the record stream, with bufferSize
        // passed through.
        return tableDef.buildRowSet(i, col, cond, preffix, getRecordStore(), bufferSize);
    }

    @Override
    public int setLock(boolean lockAll, int timeout) throws SQLException {
        // Returns the row count read from the record stream; lockAll and timeout do not change it.
        return tableDef.countRows(getRecordStore());
    }

    /**
     * Turns one stored row into the value of one column. A calculated column is evaluated rather
     * than decoded. A column with metaInfo that is not appendOnly holds an int reference that
     * readMemoValues resolves. With n_e equal to 32, text of types 1 and 12 is trimmed of trailing
     * spaces. A null row gives null.
     */
    @Override
    protected Object fetchRow(Object row, AbstractColumn col, int n_e, String pwd)  throws SQLException {
        if ( row == null ) return null;

        ColumnValue index = ((RowCursor) col).column;
        if ( index.result != null) {
            Object value;
            // evaluator is shared by every thread using this table, so the row is set and the
            // expression evaluated under one lock; getNextRowId supplies the marker id.
            synchronized (evaluator) {
                evaluator.setRow(getNextRowId(), row);
                value = Operators.evaluate(index.result, n_e, pwd);
            }
            return value;
        }

        Object aRow;
        // A FetchBuffer holds already-parsed RowBuffers with per-column offsets, lengths and null
        // flags, so decodeColumn does not rescan the row; raw bytes are decoded from scratch
        // instead.
        if (row instanceof FetchBuffer) {
            FetchBuffer cacheEntry = (FetchBuffer) row;
            RowBuffer buffer = (RowBuffer) cacheEntry.buffers[cacheEntry.cursor];
            aRow = AccessDataPage.decodeColumn(index, buffer.nullFlags[index.index], buffer.data, buffer.columnLengths[index.index],
                    buffer.offsets[index.index], tableDef, tableDef, getRecordStore());
        } else {
            byte[] bytes = (byte[]) row;
            aRow = AccessDataPage.readColumnValue(index.index, bytes, 0, bytes.length, tableDef, getRecordStore());
        }
        if (index.metaInfo != null && !index.appendOnly && aRow != null) {
            // The decoded value is converted to an int and passed to readMemoValues as the
            // reference of the real value.
            aRow = dataFile.readMemoValues(getTableName(), index, SqlValueConverter.toInt(aRow, pwd), this.dataFile);
        }

        // Trim the ending space
        if (n_e == 32) {
            switch ( index.getType() ) {
            case 1:  case 12:
                // When isZero(format) holds, the value stays a byte array and loses trailing 0x20
                // bytes; otherwise it is converted to chars first. An all-space value trims to the
                // shared empty constant, which the identity checks turn into null.
                if (AccessPage.isZero(tableDef.format)) {
                    aRow = ArrayUtil.trimTrailing((byte[]) aRow, (byte) ' ');
                    if (aRow == Constants.EMPTY_BYTES) aRow = null;
                    break;
                }
                aRow = ArrayUtil.trimTrailing(SqlValueConverter.toCharArray(aRow, pwd), ' ');
                if (aRow == Constants.EMPTY_CHARS) aRow = null;
                break;
            default:
                break;
            }
        }
        return aRow;
    }

    @Override
    protected boolean isRowLocked(byte[] row) {
        // The marker before the first row and offset 0 count as locked.
        return row == AccessDatabase.EMPTY_ID || getRowOffset(row) == 0;
    }

    @Override
    protected boolean isRowDeleted(byte[] row) {
        // The marker after the last row and offset 8388607 count as deleted.
        return row == AccessDatabase.NULL_ID || getRowOffset(row) == 8388607;
    }

    @Override
    protected byte[] getNextRowId() {
        // getNextRowId and getFirstRowId return the two marker arrays that isRowDeleted and
        // isRowLocked recognise by identity.
        return AccessDatabase.NULL_ID;
    }

    @Override
    protected byte[] getFirstRowId() {
        return AccessDatabase.EMPTY_ID;
    }

    @Override
    protected byte[] readRecord(byte[] row, int walkStyle) throws SQLException {
        // Moving from one row to the next or previous is done by the definition on the record
        // stream, according to walkStyle.
        return tableDef.seekRecord(row, walkStyle, getRecordStore());
    }

    @Override
    protected int getRowOffset(byte[] row)  {
        // The page part of a row id; isRowLocked, isRowDeleted, makeRowKey and readRowBytes all
        // compare this value.
        return AccessDatabase.readPageId(row);
    }

    private int  getRowSequence(byte[] row)  {
        return AccessDatabase.readPageFlag(row);
    }

    @Override
    protected byte[] getRowAt(int recordNumber) {
        // A row id for the record number, with the second part set to 0.
        return AccessDatabase.encodePageRef( recordNumber, 0);
    }

    @Override
    protected int getRowIndex(byte[] rowId) throws SQLException {
        // Position of a row found by counting rows on the record stream up to rowId.
        return tableDef.countRowsFrom(rowId, getRecordStore());
    }

    @Override
    public FetchBuffer acquireBuffer(int expected) {
        // RowBuffers are created once per buffer entry, one for each row slot and sized from
        // tableDef; an entry that already has buffers keeps them.
        FetchBuffer cacheEntry = super.acquireBuffer(expected);
        if (cacheEntry.buffers == null) {
            RowBuffer[] buffers = new RowBuffer[cacheEntry.rows];
            for (int i = 0; i < buffers.length; ++i) {
                buffers[i] = new RowBuffer(tableDef);
            }
            cacheEntry.buffers = buffers;
        }
        return cacheEntry;
    }

    @Override
    protected int fetchRowPosition(TransactionContext trans, byte[] key, int stepOrPosition, byte[][] rowIds,
                                   FetchBuffer cacheEntry, int read_for) throws SQLException {
        checkCursor();

        // In the three committed isolation levels the reader waits on the row lock, with 100
        // passed to waitForLock, unless the buffer is already locked; other levels read without
        // waiting.
        if ( trans != null ) {
            switch ( trans.isolationLevel ) {
            case Connection.TRANSACTION_READ_COMMITTED:
            case Connection.TRANSACTION_REPEATABLE_READ:
            case Connection.TRANSACTION_SERIALIZABLE:
                if ( cacheEntry.locked) break;
                waitForLock(trans, key, 100);
                break;
            default:
                break;
            }
        }
        // Lock all table, we needn't remember all lock key
        RegionLock[] tableKeys = dataFile.lockTable(this);
        try {
            // The read runs under this object's monitor inside the table lock, and the finally
            // releases the table lock on every exit.
            synchronized (this) {
                return tableDef.fetchRowsInto(key, rowIds, stepOrPosition, cacheEntry, getRecordStore());
            }
        } catch (SQLException ex) {
            // The error names the row id in hex and chains the original exception as the next one.
            SQLException newEx = SQLState.SQLException(
                    "Failed to go Rowid " + ArrayUtil.toHex(key) + " of table " + getTableName() + ":" + ex.getMessage(), 393216);
            newEx.setNextException(ex);
            throw newEx;
        } finally {
            dataFile.unlockAll(tableKeys);
        }
    }

    /**
     * With deleting false it returns false at once. Otherwise it decides between writing now and
     * recording the delete, checks references on the old row, and either removes the row or stages
     * a type 77 operation.
     */
    @Override
    protected synchronized boolean deleteRecord(SqlStatement stmt, byte[] key, boolean deleting,
                                                FileOptions options,  String preffix) throws SQLException {

        if (!deleting) return false;

        checkCursor();

        TransactionContext trans = stmt.getTransaction();
        boolean externalWriteLock;

        // externalWriteLock is false only for the three committed levels with trans.state 0. Those
        // cases break out early; any other state falls through to default, as do READ_UNCOMMITTED
        // and other levels, which lock the row and write at once.
        switch (trans.isolationLevel) {
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
            if ( trans.state == 0) {
                externalWriteLock = false;
                break;
            }
        default:
            externalWriteLock = true;
            releaseCachedRows(stmt);
            break;
        }

        RegionLock[] lock0 = null;
        RegionLock lock = null;
        try {
            lock0 = dataFile.lockTable(this);

            if ( externalWriteLock ) {
                // A row offset below 1 is not a real row (isRowLocked counts offset 0 as the
                // marker before the first row), so it is rejected before any lock is taken.
                if (getRowOffset(key) < 1) {
                    throw SQLState.SQLException("Failed to delete because of an invalid record number: " + ArrayUtil.toHex(key) + "!", 393216);
                }
                // The row lock is kept in lock so the finally can release it; when no lock is
                // taken, lock stays null.
                lock = lockRecordOwned(trans, key, false, options.lockTimeout);
            }

            // get the row before delete
            byte[] oldRow = readRowBytes(stmt, key, externalWriteLock);
            // A row that no longer exists, in storage or in the statement's pending changes, makes
            // the delete a no-op that returns false.
            if (oldRow == null) return false;

            // Cascading deletes in referencing tables run first. If a reference that does not
            // cascade still finds a matching row, the delete is refused.
            if (tableDef.deleteCascadeKeys != null) {
                checkPrimaryKeyReferences(stmt, oldRow, true);
            }
            if ( tableDef.primaryKeys != null && ! checkPrimaryKeyReferences(stmt, oldRow, false) ) {
                throw SQLState.SQLException("Failed to delete record from table  " + getTableName() + " because primary key referential integrity.", 143360);
            }

            // Immediate mode removes the row with readRowValue, the same call unlockTable uses to
            // apply a recorded type 77; a null result returns false.
            if ( externalWriteLock && tableDef.readRowValue(key, getRecordStore(), preffix) == null) return false;

            // With state 0, the committed levels also stage the delete in the statement's pending
            // table so its own reads see it; READ_UNCOMMITTED only queues the operation; any other
            // level returns true without queuing. A nonzero state records nothing.
            if ( trans.state == 0) {
                switch (trans.isolationLevel) {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    break;
                case Connection.TRANSACTION_READ_COMMITTED:
                case Connection.TRANSACTION_REPEATABLE_READ:
                case Connection.TRANSACTION_SERIALIZABLE:
                    ((PendingChangesTable) stmt).updateRecord(77, new KeyedEntry(key, oldRow, null));
                    break;
                default:
                    return true;
                }
                trans.addOperation((TransactionOperation) new RecordOperation(stmt, 77, key, oldRow, null,
                                                                   options.blockCount, options.lockTimeout, preffix));
            }
            return true;
        } catch (SQLException ex) {
            SQLException newEx = SQLState.SQLException("Failed to " + (deleting ? "delete" : "recall") + " Record " + ArrayUtil.toHex(key) + " of table " + getTableName() + ":" + ex.getMessage(), 393216);
            newEx.setNextException(ex);
            throw newEx;
        } finally {
            // Runs on every exit, including the early returns: the row lock (possibly null) and
            // the table lock are released and the commit tag is set.
            releaseLock(key, lock);
            dataFile.unlockAll(lock0);
            dataFile.setCommitTag();
        }
    }

    /**
     * Builds the new row, fills calculated columns, optionally reports the generated autonumber,
     * updates indexes, checks foreign keys, then either writes the row or stages a type 73
     * operation. Returns the new row's id; in deferred mode this is the id from the statement's
     * previousRecord.
     */
    @Override
    protected synchronized byte[] insertRecord(SqlStatement stmt, int[] columns, Object[] values, Object[] ai_ins,
                                               FileOptions options,  String preffix) throws SQLException {
        checkCursor();

        byte[] bookmark;
        TransactionContext trans = stmt.getTransaction();

        // Deferred mode (committed levels with state 0) takes its id from the statement; every
        // other case writes at once, and bookmark stays null until the write.
        switch (trans.isolationLevel) {
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
            if ( trans.state == 0) {
                bookmark = ((PendingChangesTable) stmt).previousRecord();
                break;
            }
        default:
            releaseCachedRows(stmt);
            bookmark = null;
            break;
        }

        RegionLock[] lock0 = dataFile.lockTable(this);

        try {
            // A null buffer means only the given columns supply values; updateRecord passes the
            // parsed old row here.
            byte[] newRow = tableDef.encodeRow(columns, values, null, this, options.blockCount, preffix);

            // evaluate the calculated columns against the new row
            if (tableDef.keyIndexes != null) {
                int i = 0;
                // Each calculated column is evaluated against the row encoded so far, and the row
                // is re-encoded after each one, so later calculated columns see earlier results.
                // Example: columns [0, 2] and keyIndexes [3] become columns [0, 2, 3], with values
                // gaining slot 2 for column 3's result.
                while (i < tableDef.keyIndexes.length) {
                    ColumnValue column = tableDef.fields[tableDef.keyIndexes[i]];
                    int idx = ArrayUtil.indexOf(columns, tableDef.keyIndexes[i]);
                    // A calculated column the caller did not supply gets one new slot at the end
                    // of both arrays, which keeps them parallel.
                    if ( idx < 0) {
                        columns = ArrayUtil.copyInts(columns, 0, columns.length, columns.length + 1);
                        columns[columns.length - 1] = tableDef.keyIndexes[i];
                        values = ArrayUtil.copyObjectRange(values, 0, values.length, values.length + 1);
                        idx = values.length - 1;
                    }
                    synchronized (evaluator) {
                        evaluator.setRow(getNextRowId(), newRow);
                        values[idx] = Operators.evaluate(column.result, options.blockCount, preffix);
                        newRow = tableDef.encodeRow(columns, values, null, this, options.blockCount, preffix);
                        i++;
                    }
                }
            }

            // When the table has a column at memoPageIndex and the caller passed ai_ins, ai_ins[0]
            // holds the requested column numbers. An empty list, or one that names that column, is
            // replaced by a one-row result set holding tableDef.autoNumber.
            if ( tableDef.memoPageIndex >= 0 && ai_ins != null) {
                int[] idx = (int[]) ai_ins[0];
                if ( idx.length == 0 || ArrayUtil.indexOf(idx, tableDef.memoPageIndex) >= 0) {
                    SqlIdentifier[] ai_desc = new SqlIdentifier[] {
                            new SqlIdentifier(null, 0, tableDef.fields[tableDef.memoPageIndex].getStringWithEncoding(preffix), 4, 0,
                                              11, 0, 0, null) };
                    ObjectList ai_ins_values = new ObjectArrayList(1);
                    ai_ins_values.add((Object) new Object[] { SqlValueConverter.boxInt(tableDef.autoNumber) });
                    ai_ins[0] = new ArrayResultSet(ai_desc, ai_ins_values, null);
                }
            }
            // Index maintenance for an insert gets no old row. In immediate mode bookmark is still
            // null here.
            if ( tableDef.relations != null) {
                tableDef.relations.onUpdate(stmt, bookmark, null, newRow, this, preffix);
            }

            // options.skipForeignKeyCheck, which checkForeignKeyReferences holds true while it
            // runs, turns this check off.
            if ( tableDef.foreignKeys != null && ! options.skipForeignKeyCheck && ! checkForeignKeyExists(stmt, columns, values)) {
                throw SQLState.SQLException("Failed to insert a new record into table  " + getTableName() + " because foreign key referential integrity.", 143360);
            }
            if ( bookmark == null) {
                // Immediate mode writes the row with readRecord, the same call unlockTable uses to
                // apply a recorded insert; the returned id becomes the result and is passed to
                // notifyDelete.
                bookmark = tableDef.readRecord(newRow, this, getRecordStore(), preffix);
                notifyDelete(bookmark);
            }

            // Same recording rule as deleteRecord: committed levels stage the insert with no old
            // row, READ_UNCOMMITTED only queues it, other levels return without queuing.
            if ( trans.state == 0) {
                switch (trans.isolationLevel) {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    break;
                case Connection.TRANSACTION_READ_COMMITTED:
                case Connection.TRANSACTION_REPEATABLE_READ:
                case Connection.TRANSACTION_SERIALIZABLE:
                    ((PendingChangesTable) stmt).updateRecord(73, new KeyedEntry(bookmark, null, newRow));
                    break;
                default:
                    return bookmark;
                }
                trans.addOperation((TransactionOperation) new RecordOperation(stmt, 73, bookmark, null, newRow,
                                                                   options.blockCount, options.lockTimeout, preffix));
            }
            return bookmark;
        } catch (SQLException ex) {
            SQLException newEx = SQLState.SQLException("Failed to insert a new record into table  " + getTableName() + ":" + ex.getMessage(), 393216);
            newEx.setNextException(ex);
            throw newEx;
        } finally {
            dataFile.unlockAll(lock0);
            dataFile.setCommitTag();
        }
    }

    @Override
    public boolean tryLockTable(RecordOperation operation) throws SQLException {
        // Returns true on every path. In the three committed levels, an operation of a type other
        // than 73 takes a row lock and, when one is granted, is added to the transaction; type 73
        // and the other levels do nothing.
        TransactionContext trans = operation.statement.getTransaction();
        switch (trans.isolationLevel) {
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
            checkCursor();

            byte[] key = operation.key;
            if (operation.type == 73) {
                break;
            }

            if (lockRecordOwned(operation.statement.getTransaction(), operation.key, false, operation.timeout) != null) {
                trans.addOperation(operation);
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public synchronized void unlockTable(RecordOperation operation) throws SQLException {
        // Applies a recorded operation at commit, and only in the three committed levels; other
        // levels return at once. The steps are: lock the row, make sure the stored row still
        // equals oldValues (inserts excepted), update indexes (deletes excepted), then write.
        TransactionContext trans = operation.statement.getTransaction();

        switch (trans.isolationLevel) {
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
            checkCursor();
            releaseCachedRows(operation.statement);
            byte[] key = operation.key;
            // key holds the id before any write, so the insert branch can replace operation.key
            // and the catch and finally can still use the original.
            RegionLock lock = lockRecordOwned(operation.statement.getTransaction(), operation.key, false, operation.timeout);

            try {
                // Example: a type 76 operation recorded oldValues A, but the stored row now reads
                // B, so the commit fails instead of overwriting B.
                if ( operation.type != 73 &&
                     !ArrayUtil.equalBytes(readRowBytes(operation.statement, operation.key, true), operation.oldValues) ) {
                    throw SQLState.SQLException("Failed to commit Record " + ArrayUtil.toHex(operation.key) + " of table " +
                                                getTableName() + " for that row has been modified by other transaction or process.", 262144);
                }
                // update index
                if ( tableDef.relations != null) {
                    try {
                        // Index changes for type 77 are skipped here; the other types pass old and
                        // new values in their recorded order.
                        if ( operation.type != 77) {
                            tableDef.relations.onUpdate(operation.statement, key, operation.oldValues, operation.newValues, this, operation.source);
                        }
                    } catch (SQLException ex) {
                        SQLException newEx = SQLState.SQLException("Failed to commit Record " + ArrayUtil.toHex(operation.key) + " of table " + getTableName() + " because of index issues:" + ex.getMessage(), 262144);
                        newEx.setNextException(ex);
                        throw newEx;
                    }
                }

                // Types 73 and -77 write newValues as a new row and take its real id; 76 rewrites
                // the row from oldValues to newValues; 77 removes it.
                switch (operation.type) {
                case -77:
                case 73:
                    operation.key = tableDef.readRecord(operation.newValues, this, getRecordStore(), operation.source);
                    notifyDelete(operation.key);
                    break;
                case 76:
                    tableDef.updateValue(operation.key, operation.oldValues, operation.newValues, this, getRecordStore(), operation.source);
                    break;
                case 77:
                    tableDef.readRowValue(operation.key, getRecordStore(), operation.source);
                    break;
                default:
                    break;
                }
            } catch (SQLException ex) {
                // On failure an insert's key is set back to the id it had before the write, so the
                // message shows that id.
                if (operation.type == 73) {
                    operation.key = key;
                }
                SQLException newEx = SQLState.SQLException("Failed to commit Record " + ArrayUtil.toHex(operation.key) + " of table " + getTableName() + ":" + ex.getMessage(), 262144);
                newEx.setNextException(ex);
                throw newEx;
            } finally {
                // putCache stores the operation under key, the id before the write, not the new
                // operation.key. Every other case, including a failed insert whose offset is
                // negative, releases the row lock.
                if ( operation.type == 73 && getRowOffset(operation.key) >= 0) {
                    // the inserted row keeps its lock until the transaction ends
                    ((AccessHandler) trans).putCache(key, operation);
                } else {
                    releaseLock(key, lock);
                }
            }
            return;
        default:
            return;
        }
    }

    /**
     * In the committed levels with all false, only the statement's pending copy is undone through
     * applyUpdate, and storage is not touched. Otherwise the stored row must still equal
     * newValues, indexes are reversed for updates and deletes, and the write is undone: inserts
     * are removed, updates are swapped back, and deletes are re-inserted under a new id.
     */
    @Override
    public synchronized void rollbackOperation(RecordOperation operation, boolean all) throws SQLException {
        switch ( operation.statement.getTransaction().isolationLevel) {
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
            if (all) {
                break;
            }
            ((PendingChangesTable) operation.statement).applyUpdate(operation);
            return;
        default:
            break;
        }

        checkCursor();
        releaseCachedRows(operation.statement);
        RegionLock[] lock0 = null;
        RegionLock lock = null;

        try {
            lock0 = dataFile.lockTable(this);
            lock = lockRecordOwned(operation.statement.getTransaction(), operation.key, false, operation.timeout);
            // The row read straight from storage must match newValues exactly; any difference
            // refuses the rollback.
            if (!ArrayUtil.equalBytes(AccessDataPage.readRecord(
                                     getRowOffset(operation.key), getRowSequence(operation.key), tableDef.indexCache, getRecordStore()), operation.newValues)) {
                throw SQLState.SQLException("Failed to rollback Record " + ArrayUtil.toHex(operation.key) + " of table " + getTableName() +
                                            " for that row has been modified by other transaction or process.", 262144);
            }
            // roll back index
            if ( tableDef.relations != null) {
                try {
                    // Passing newValues then oldValues reverses the earlier index change; inserts
                    // (73 and -77) are skipped here.
                    if ( operation.type != 73 && operation.type != -77) {
                        tableDef.relations.onUpdate(operation.statement, operation.key, operation.newValues, operation.oldValues, this, operation.source);
                    }
                } catch (SQLException ex) {
                    SQLException newEx = SQLState.SQLException("Failed to rollback Record " + ArrayUtil.toHex(operation.key) + " of table " + getTableName() + " because of index issues:" + ex.getMessage(), 262144);
                    newEx.setNextException(ex);
                    throw newEx;
                }
            }

            switch (operation.type) {
            case -77:
            case 73:
                tableDef.readRowValue(operation.key, getRecordStore(), operation.source);
                break;
            case 76:
                tableDef.updateValue(operation.key, operation.newValues, operation.oldValues, this, getRecordStore(), operation.source);
                break;
            case 77:
                // A re-inserted deleted row gets a new id, which replaces operation.key and is the
                // id the finally releases.
                operation.key = tableDef.readRecord( operation.oldValues, this, getRecordStore(), operation.source);
                break;
            default:
                break;
            }
        } catch (SQLException ex) {
            SQLException newEx = SQLState.SQLException("Failed to rollback Record " + ArrayUtil.toHex(operation.key) +
                                                       " of table " + getTableName() + ":" + ex.getMessage(), 262144);
            newEx.setNextException(ex);
            throw newEx;
        } finally {
            releaseLock(operation.key, lock);
            dataFile.unlockAll(lock0);
            dataFile.setCommitTag();
        }
    }

    /**
     * Reads the current row, merges the changed columns into it, recomputes calculated columns,
     * and returns the key unchanged when the bytes are equal. Otherwise it updates indexes, runs
     * the foreign key checks and cascades, then writes at once or stages a type 76 operation.
     * Returns null when the row is missing or the write reports false.
     */
    @Override
    protected synchronized byte[] updateRecord(SqlStatement stmt, byte[] key, FetchBuffer cacheEntry, int[] allAffectedCols,
                                               Object[] allAffectedVals, Object[] newVals, int[] newValsCol,
                                               boolean deleteAndInsert, FileOptions options, String preffix) throws SQLException {

        if ( deleteAndInsert && (!deleteRecord(stmt, key, false, options, preffix) || allAffectedVals.length == 0)) {
            return null;
        }

        checkCursor();

        TransactionContext trans = stmt.getTransaction();
        boolean externalWriteLock;

        // Same mode choice as deleteRecord: only the committed levels with state 0 defer the
        // write, and all others lock the row and write now.
        switch (trans.isolationLevel) {
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
            if ( trans.state == 0) {
                externalWriteLock = false;
                break;
            }
        default:
            externalWriteLock = true;
            releaseCachedRows(stmt);
            break;
        }

        RegionLock[] lock0 = null;
        RegionLock lock = null;

        try {
            lock0 = dataFile.lockTable(this);
            if ( externalWriteLock ) {
                // Offsets below 1 are rejected before the row lock, as in deleteRecord.
                if (getRowOffset(key) < 1)
                    throw SQLState.SQLException("Failed to update because of an invalid record number: " + ArrayUtil.toHex(key) + "!", 393216);
                lock = lockRecordOwned(trans, key, false, options.lockTimeout);
            }

            // read the latest version of the row
            byte[] oldRow = readRowBytes(stmt, key, externalWriteLock);
            // A row missing from storage or from the pending changes gives null instead of an
            // error.
            if (oldRow == null) return null;

            cacheEntry.cells[cacheEntry.cursor] = ArrayUtil.cloneBytes(oldRow);
            cacheEntry.clearRange( cacheEntry.cursor, 1);

            // Each entry of newValsCol indexes both newVals and allAffectedVals; the expression is
            // evaluated and its result overwrites the slot in allAffectedVals.
            if (newValsCol != null) {
                for ( int i = 0; i < newValsCol.length; i++) {
                    allAffectedVals[newValsCol[i]] = Operators.evaluate(newVals[newValsCol[i]], options.blockCount, preffix);
                }
            }

            RowBuffer mBuffer = (RowBuffer) cacheEntry.buffers[cacheEntry.cursor];
            // Parsing the old row into the slot's RowBuffer lets encodeRow take columns the caller
            // did not change from it.
            AccessDataPage.parseRow(mBuffer, tableDef, oldRow, 0, oldRow.length);

            byte[] newRow = tableDef.encodeRow(
                    allAffectedCols, allAffectedVals, mBuffer, this, options.blockCount, preffix);

            // evaluate the calculated columns against the new row
            if ( tableDef.keyIndexes != null) {
                // Same calculated-column loop as insertRecord, with the parsed old row passed to
                // every re-encode.
                int i = 0;
                while (i < tableDef.keyIndexes.length) {
                    ColumnValue column = tableDef.fields[tableDef.keyIndexes[i]];
                    int idx = ArrayUtil.indexOf(allAffectedCols, tableDef.keyIndexes[i]);
                    if ( idx < 0) {
                        allAffectedCols = ArrayUtil.copyInts(allAffectedCols, 0, allAffectedCols.length, allAffectedCols.length + 1);
                        allAffectedCols[allAffectedCols.length - 1 ] = tableDef.keyIndexes[i];
                        allAffectedVals = ArrayUtil.copyObjectRange(allAffectedVals, 0, allAffectedVals.length, allAffectedVals.length + 1);
                        idx = allAffectedVals.length - 1 ;
                    }

                    synchronized (evaluator) {
                        evaluator.setRow(getNextRowId(), newRow);
                        allAffectedVals[idx] = Operators.evaluate(column.result, options.blockCount, preffix);
                        newRow = tableDef.encodeRow(
                                allAffectedCols, allAffectedVals, mBuffer, this, options.blockCount, preffix);
                        i++;
                    }
                }
            }

            // Because equal bytes return before any index, key or storage work, a no-op update
            // never reaches the reference checks.
            if ( ArrayUtil.equalBytes(oldRow, newRow)) return key; // This row isn't to be changed
            if ( tableDef.relations != null) {
                tableDef.relations.onUpdate(stmt, key, oldRow, newRow, this, preffix);
            }

            if ( tableDef.foreignKeys != null && ! options.skipForeignKeyCheck && ! checkForeignKeyExists(stmt, allAffectedCols, allAffectedVals)) {
                throw SQLState.SQLException("Failed to update table  " + getTableName()+ " because foreign key referential integrity.", 143360);
            }
            // Cascading key changes run before the restrict check on primaryKeys, and both compare
            // against the old row.
            if ( tableDef.updateCascadeKeys != null) {
                checkForeignKeyReferences(stmt, oldRow, allAffectedCols, allAffectedVals, options, true);
            }
            if ( tableDef.primaryKeys != null && ! checkForeignKeyReferences(stmt, oldRow, allAffectedCols, allAffectedVals, options, false) ) {
                throw SQLState.SQLException("Failed to update record from table  " + getTableName()+ " because primary key referential integrity.", 143360);
            }

            // In immediate mode, false from updateValue means the row was not written, and null is
            // returned.
            if ( externalWriteLock && !tableDef.updateValue(key, oldRow, newRow, this, getRecordStore(), preffix)) {
                return null;
            }

            // Same recording rule as the other writes, with both the old and the new row kept for
            // commit and rollback.
            if ( trans.state == 0) {
                switch (trans.isolationLevel) {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    break;
                case Connection.TRANSACTION_READ_COMMITTED:
                case Connection.TRANSACTION_REPEATABLE_READ:
                case Connection.TRANSACTION_SERIALIZABLE:
                    ((PendingChangesTable) stmt).updateRecord(76, new KeyedEntry(key, oldRow, newRow));
                    break;
                default:
                    return key;
                }
                trans.addOperation((TransactionOperation) new RecordOperation(stmt, 76, key, oldRow, newRow,
                                                                   options.blockCount, options.lockTimeout, preffix));
            }
            return key;
        } finally {
            releaseLock(key, lock);
            dataFile.unlockAll(lock0);
            dataFile.setCommitTag();
        }
    }

    @Override
    protected boolean isLocked(byte[] key) throws SQLException {
        checkCursor();
        if ( super.isLocked(key)) return true;
        return false;
    }

    @Override
    protected int executeUpdate(int canceled, String colName, Object[] targetFlag) throws SQLException {
        checkCursor();
        // 0 before prepareIndexes has created the map. A column with its own map entry returns
        // that index statement's type; otherwise the result is 1 when some index contains the
        // column and 0 when none does.
        if (rowSet == null) return 0;
        int row_set = rowSet.get(colName);
        if ( row_set < 0) {
            return ( tableDef.relations != null && findIndexForColumn(colName) >= 0 ) ? 1 : 0;
        }

        return tableDef.relations.statements[row_set].type;
    }

    // Returns indexNumber * 1000 + position of the column in the best matching index, or a negative value.
    private int findIndexForColumn(String colName) {
         // Prefers the lowest position within an index, and on a tie the index with more columns;
         // a full tie keeps the earlier index. Example: indexes 0 (a, b), 1 (b) and 2 (b, c) for
         // column b give positions 1, 0 and 0, and index 2 wins with 2000.
         int first_set = Integer.MIN_VALUE, first_order = Integer.MIN_VALUE;
         int foridxK = Integer.MIN_VALUE;
         for (int i = 0; i < tableDef.relations.statements.length; i++) {
             int pos = tableDef.relations.statements[i].findColumn(colName);

             if (pos >= 0) {
                  int order = tableDef.relations.statements[i].columnIndexes.length;
                  if ( first_set < 0 || pos < first_set || (pos == first_set && order > first_order) ) {
                      first_set = pos; first_order = order; foridxK = i;
                  }
             }
         }
         // Integer.MIN_VALUE signals that no index contains the column.
         return ( first_set < 0 ) ? first_set : foridxK * 1000 + first_set;
    }

    /**
     * Takes conditions that an index can serve out of the parallel lists pcvt (expressions) and
     * pcev (their metadata), groups them per index in updates, and turns each group into a
     * SingleCondition or CompositeCondition applied through ColumnInfo. Conditions not used go
     * back to the lists. Keys are i*1000+position for a column found by search, and -named-1 for a
     * column with its own map entry.
     */
    protected void applyIndexUpdates(int type, ObjectList pcvt, ObjectList pcev, int update_flags) throws SQLException {
        if ( tableDef.relations == null) return;

        IntHashtable updates = new IntHashtable(pcvt.size());
        for ( int i = 0; i < pcvt.size(); ++i) {
            ColumnMeta idx = (ColumnMeta) pcev.get(i);
            // Metadata without indexes cannot use an index and stays in the lists.
            if ( idx.indexes == null) continue;
            int set = ResourceUtil.tableOf( idx.types );
            // With a negative tableOf result, only a column that leads an index qualifies (iOpt %
            // 1000 == 0). Example: 2000 is index 2 at position 0 and qualifies, while 2001 does
            // not. Integer.MIN_VALUE % 1000 is -648, so a column found in no index is zeroed too.
            if ( set < 0 ) {
                for ( int j = 0; j < idx.indexes.length; ++ j) {
                    if ( idx.lengths[j] <= 0 || ResourceUtil.tableOf( idx.indexes[j]) != type ) continue;
                    // Columns that have their own map entry are left to the else branch.
                    if ( rowSet.get(idx.names[j]) >= 0) continue;
                    int iOpt = findIndexForColumn( idx.names[j] );

                    if ( iOpt % 1000 != 0 ) { idx.lengths[j] = 0; continue; }
                    // A second condition for the same index slot is disabled by zeroing its length
                    // rather than replacing the first.
                    if ( updates.get(iOpt) != null ) { idx.lengths[j] = 0; continue; }

                    // When the usable column is the second operand, the expression is normalized
                    // and the metadata swapped, so the column comes first.
                    if ( j == 1) {
                        ((BinaryOperation) pcvt.get(i)).normalize(); idx.swap();
                    }

                    // Removing from both lists shifts later entries down, so i-- makes the outer
                    // loop revisit the same index.
                    updates.put(iOpt, new Object[] { pcvt.remove(i), pcev.remove(i) } );
                    i--;
                }
            } else if ( set == type ) {
                // When both sides' index arrays end in the same value, the condition is kept out
                // of index use by nulling indexes.
                if ( idx.indexes.length == 2 && idx.indexes[0][idx.indexes[0].length - 1] == idx.indexes[1][idx.indexes[1].length - 1] ) {
                    idx.indexes = null;
                    continue;
                }
                // find at least one column which can be used in range-query
                for ( int j = 0; j < idx.indexes.length; ++ j) {
                    if ( idx.lengths[j] <= 0 || ResourceUtil.tableOf( idx.indexes[j]) != type ) continue;
                    int named = rowSet.get(idx.names[j]);
                    // A map entry n becomes key -n-1 (0 becomes -1), which keeps these keys apart
                    // from the non-negative i*1000+position keys.
                    int foridxK = ( named >= 0) ? - named - 1 : findIndexForColumn( idx.names[j] );

                    if ( foridxK == Integer.MIN_VALUE) continue;
                    if ( updates.get(foridxK) != null ) { idx.lengths[j] = 0; break; }

                    if ( j == 1) {
                        ((BinaryOperation) pcvt.get(i)).normalize(); idx.swap();
                    }

                    // Only the first usable side is taken, so break ends the search for this
                    // condition.
                    updates.put(foridxK, new Object[] { pcvt.remove(i), pcev.remove(i) } );
                    i--;
                    break;
                }
            }
        }

        if (updates.getCount() == 0) return;

        ObjectList updated_set = new ObjectArrayList( updates.getCount() );
        for ( int i = 0; i < tableDef.relations.statements.length; ++i) {
            // Takes the map-keyed condition of index i; this matches -named-1 because
            // prepareIndexes registered index i under i.
            Object[] rule = (Object[]) updates.remove(-i - 1);

            // When index i has a map-keyed condition, or none on its leading column, its
            // positional conditions are returned to the lists with lengths[0] set to 0.
            if ( rule != null || updates.get(i*1000) == null ) {
                // give the unused conditions back
                for ( int j = 0; j < tableDef.relations.statements[i].columnIndexes.length; ++j) {
                    Object[] tmp = (Object[]) updates.remove(i*1000 + j);
                    if ( tmp != null ) {
                        ColumnMeta idx2 = (ColumnMeta) tmp[1];
                        idx2.lengths[0] = 0;
                        pcvt.add( tmp[0] ); pcev.add( idx2 );
                    }
                }
            }

            ColumnInfo idx = null;
            // A map-keyed condition fills slot 0 of the index; otherwise each found position fills
            // its own slot.
            if (rule != null) {
                idx = new ColumnInfo( tableDef, i );
                idx.addValue( 0, rule[0], (ColumnMeta) rule[1] );
            }
            else if (updates.get(i*1000) != null) {
                idx = new ColumnInfo( tableDef, i );
                for ( int j = 0; j < tableDef.relations.statements[i].columnIndexes.length; ++j) {
                    Object[] tmp = (Object[]) updates.remove(i*1000 + j);
                    if ( tmp != null) {
                        idx.addValue( j, tmp[0], (ColumnMeta) tmp[1] );
                    }
                }
            }

            if (idx != null)  updated_set.add( idx);
        }

        // A key left over belongs to no index number in range and is reported as an internal
        // error.
        if ( updates.getCount( ) > 0)
            throw SQLState.SQLException("Inner error on optimize expression " + updates.values()[0], 393216);


        for ( int i = 0; i < updated_set.size(); ++i) {
            ColumnInfo idx = (ColumnInfo) updated_set.get(i);

            // Collects the positions that got a value, together with the lookup value of each.
            IntList idxMap = new IntList( idx.presence.length );
            IntList indexValues = new IntList( idx.presence.length );

            for ( int j = 0; j < idx.presence.length; ++j) {
                if ( idx.presence[j]) {
                    idxMap.add(j); indexValues.add( idx.getLookupValue(j) );
                }
            }

            // Sorting the lookup values and mapping each back through indexOf puts the column ids
            // and values in lookup order.
            int[] sequenceidx = indexValues.toArray();
            ArrayUtil.sort( sequenceidx );
            int [] keyIdx2 = new int[sequenceidx.length]; Object[] Obj1 = new Object[sequenceidx.length];
            for ( int j = 0; j < sequenceidx.length; ++j) {
                int pos = indexValues.indexOf(sequenceidx[j]);
                keyIdx2[j] = idx.columnIds[ idxMap.resolve(pos) ];
                Obj1[j] = idx.values[idxMap.resolve(pos)];
            }

            // Continuous when the largest sorted value equals count-1, so for distinct values they
            // form 0..n-1, and when every column id matches the first one, which must not be 40 or
            // 41. Example: values [0, 1] with ids [7, 7] are continuous; [0, 2] are not.
            boolean continuous = ( idx.presence.length >= sequenceidx.length && sequenceidx[sequenceidx.length-1] == sequenceidx.length - 1);
            if ( continuous) {
                for ( int j = 1; j < keyIdx2.length; ++j) {
                    if ( keyIdx2[0] !=  keyIdx2[j] || keyIdx2[0] == 40 || keyIdx2[0] == 41) {
                        continuous = false; break;
                    }
                }
            }

            // A continuous group becomes a SingleCondition applied with mode 1; anything else
            // becomes a CompositeCondition with mode 2.
            Condition newKnownRw = continuous ? (Condition) new SingleCondition(keyIdx2[0], sequenceidx, Obj1) :
                    new CompositeCondition( keyIdx2, sequenceidx, Obj1);

            idx.applyCondition( continuous ? 1 : 2, newKnownRw, type , pcvt, pcev, update_flags);
        }
    }

    @Override
    public boolean setAccessMode(int newAccessMode) throws SQLException {
        try {
            // The same mode returns true without any check. Switching to a writable mode repeats
            // the constructor's isPageLocked(3) call before the mode changes.
            if ( this.lockMode != newAccessMode ) {
                checkCursor();
                if (AccessModes.isWritable(newAccessMode)) {
                    dataFile.isPageLocked(3);
                }
                this.lockMode = newAccessMode;
            }
            return true;
        } catch (SQLException ex) {
            // Every failure is reported as an upgrade from "r" to "rw", whatever the requested
            // mode.
            SQLException newEx = SQLState.SQLException("Failed to upgrade the access mode of " + getTableName() +
                                                       " table from \"r\" to \"rw\"", 393216);
            newEx.setNextException(ex);
            throw newEx;
        }
    }

    private byte[] readRowBytes(SqlStatement stmt, byte[] key, boolean writeLock) throws SQLException {
        int rowOffset = getRowOffset(key);
        byte[] oldRow = null;
        // An offset of 0 or below reads nothing from storage and leaves oldRow null.
        if ( rowOffset > 0) {
            oldRow = AccessDataPage.readRecord(rowOffset, getRowSequence(key), tableDef.indexCache, getRecordStore());
        }
        // Without a write lock, the statement's pending changes decide the row; getRecordData
        // receives the stored bytes, which may be null.
        if ( ! writeLock ) oldRow = ((PendingChangesTable) stmt).getRecordData( key, oldRow);
        return oldRow;
    }

    /*
     * Loads the exported and imported keys of this table once,
     * so that referential integrity can be checked on insert, update and delete.
     */
    protected void loadForeignKeys(SqlStatement stmt) throws SQLException {
        // The flag is set before any query runs, so a failing query is not retried; without a
        // connection the method returns and leaves the flag clear.
        if ( tableDef.foreignKeysLoaded || stmt.getConnection() == null) return;

        tableDef.foreignKeysLoaded = true;

        // The cascade lists are reset each load, while primaryKeys and foreignKeys are only
        // assigned when something is found.
        tableDef.updateCascadeKeys = null;
        tableDef.deleteCascadeKeys = null;

        // Exported keys list other tables whose columns reference this one; they are read only
        // when the table has index relations.
        if ( tableDef.relations != null && tableDef.relations.relations != null) {
            Connection conn = (Connection) stmt.getConnection();
            ResultSet rs =
                conn.getMetaData().getExportedKeys(conn.getCatalog(), stmt.getSchemaName(), getTableName());

            ObjectHashTable keyOnUpdate = new ObjectHashTable( 11, 0.75F, true );
            ObjectHashTable keyOnUpdateCascade = new ObjectHashTable( 11, 0.75F, true );
            ObjectHashTable keyOnDeleteCascade = new ObjectHashTable( 11, 0.75F, true );

            while ( rs.next() ) {
                int col = tableDef.findFieldIndex(rs.getString("PKCOLUMN_NAME"), tableName);
                String remoteTableName = rs.getString("FKTABLE_NAME");
                // Self-references and primary key columns this table cannot resolve are skipped.
                if ( col < 0 || getTableName().equalsIgnoreCase(remoteTableName) ) continue;
                ObjectHashTable key_rules;
                // Rows are grouped by FK_NAME. A cascading update rule goes to the cascade map, a
                // set-default rule is skipped entirely (its delete rule included), and any other
                // rule goes to the restrict map that becomes primaryKeys.
                switch (rs.getInt("UPDATE_RULE") ) {
                case DatabaseMetaData.importedKeyCascade:
                    key_rules = keyOnUpdateCascade;
                    break;
                case DatabaseMetaData.importedKeySetDefault:
                    continue;
                default:
                    key_rules = keyOnUpdate;
                    break;
                }
                ObjectList keys = (ObjectList) key_rules.get(rs.getString("FK_NAME"));
                if ( keys == null) {
                    keys = new ObjectArrayList();
                    key_rules.put(rs.getString("FK_NAME"), keys);
                }
                // Each entry is [local column index, referencing table, referencing column name];
                // checkPrimaryKeyReferences and checkForeignKeyReferences read these three slots.
                keys.add( (Object) new Object[] { new Integer(col), remoteTableName, rs.getString("FKCOLUMN_NAME") } );
                // A cascading delete rule adds the same entry to a separate map grouped by the
                // same FK_NAME.
                if (rs.getInt("DELETE_RULE") == DatabaseMetaData.importedKeyCascade) {
                    ObjectList cascadeKeys = (ObjectList) keyOnDeleteCascade.get(rs.getString("FK_NAME"));
                    if ( cascadeKeys == null) {
                        cascadeKeys = new ObjectArrayList();
                        keyOnDeleteCascade.put(rs.getString("FK_NAME"), cascadeKeys);
                    }
                    cascadeKeys.add( (Object) new Object[] { new Integer(col), remoteTableName, rs.getString("FKCOLUMN_NAME") } );
                }
            }
            if ( keyOnUpdate.size() > 0) tableDef.primaryKeys = keyOnUpdate.values();
            if ( keyOnUpdateCascade.size() > 0) tableDef.updateCascadeKeys = keyOnUpdateCascade.values();
            if ( keyOnDeleteCascade.size() > 0) tableDef.deleteCascadeKeys = keyOnDeleteCascade.values();
        }

        // Imported keys are read whether or not relations exist, giving the tables and columns
        // this table's columns refer to.
        Connection conn = (Connection) stmt.getConnection();
        ResultSet rs =
            conn.getMetaData().getImportedKeys(conn.getCatalog(), stmt.getSchemaName(), getTableName());

        ObjectHashTable keysOnInsert = new ObjectHashTable( 11, 0.75F, true );
        while (rs.next() ) {
            switch (rs.getInt("UPDATE_RULE") ) {
            case DatabaseMetaData.importedKeySetDefault:
                continue;
            default:
                break;
            }

            // Entries are grouped by PK_NAME as [local column index, referenced table, referenced
            // column name]; self-references and unknown columns are skipped.
            int col = tableDef.findFieldIndex(rs.getString("FKCOLUMN_NAME"), tableName);
            String remoteTableName = rs.getString("PKTABLE_NAME");
            if ( col < 0 || getTableName().equalsIgnoreCase(remoteTableName) ) continue;

            ObjectList keys = (ObjectList) keysOnInsert.get(rs.getString("PK_NAME"));
            if ( keys == null) {
                keys = new ObjectArrayList();
                keysOnInsert.put(rs.getString("PK_NAME"), keys);
            }
            keys.add( (Object) new Object[] { new Integer(col), remoteTableName, rs.getString("PKCOLUMN_NAME") } );
        }
        if ( keysOnInsert.size() > 0) tableDef.foreignKeys = keysOnInsert.values();
    }

    // Deletes the cascading rows, or returns false when another table still references this row.
    private boolean checkPrimaryKeyReferences(SqlStatement stmt, byte[] bookmark, boolean deleting) throws SQLException {

        // Returns true at once when the relevant key list is null. For each group it builds one
        // statement from the old row's key values. Example: the group [(2, "Orders", "CustId")]
        // with deleting gives "delete from <Orders> where [CustId]=?;". Without deleting, "select
        // 1 from ..." fails the check on the first row it finds.
        if ( ( ! deleting && tableDef.primaryKeys == null) || (deleting && tableDef.deleteCascadeKeys == null) ) return true;
        Connection conn = (Connection) stmt.getConnection();
        Object[] fkeys = ( deleting) ? tableDef.deleteCascadeKeys : tableDef.primaryKeys;
        for ( int i = 0; i < fkeys.length; ++i) {
            ObjectList keys = (ObjectList) fkeys[i];

            Object[] kValues = new Object[keys.size( )];
            String sql = null;
            for ( int j = 0; j < keys.size( ); ++j) {
                Object[] keyColumn = (Object[]) keys.get(j);
                int fkColumn = ( (Number) keyColumn[0] ).intValue();
                // Key values come from the row being deleted, decoded from its raw bytes.
                kValues[j] = AccessDataPage.readColumnValue(fkColumn, bookmark, 0, bookmark.length, tableDef, getRecordStore());

                if ( j == 0) {
                    String modified = (deleting) ? "delete " : "select 1 ";
                    sql = modified + "from " + AccessConnection.qualifyName(stmt.getCatalogName(), stmt.getSchemaName(), (String) keyColumn[1]) +
                        " where ";
                } else {
                    sql += " and ";
                }
                sql += "[" + keyColumn[2] + "]=?";
            }

            // The trailing semicolon is part of every generated statement.
            PreparedStatement um = conn.prepareStatement(sql + ";");
            try {
                for ( int j = 0; j < kValues.length; ++j) {
                    um.setObject(j + 1, kValues[j]);
                }
                if (deleting) um.executeUpdate();
                else {
                    ResultSet rs = null;
                    try {
                        rs = um.executeQuery();
                        // Returning here still closes the result set and the statement through
                        // both finally blocks.
                        if ( rs.next() ) return false;
                    } finally {
                        if ( rs != null) rs.close();
                    }
                }
            } finally {
                um.close();
            }
        }
        return true;
    }

    // Cascades the changed key values, or returns false when another table still references the old values.
    private boolean checkForeignKeyReferences(SqlStatement stmt, byte[] oldRecord,
                                              int[] allAffectedCols, Object[] allAffectedVals,
                                              FileOptions options, boolean onUpdate) throws SQLException {

        // Only key columns that are being written take part, and a group is skipped unless at
        // least one of them changes value. Example: the group (1 → [A]), (4 → [B]) with
        // allAffectedCols [4, 1] gives "update T set [A]=?,[B]=? where [A]=? and [B]=?", with new
        // values as parameters 1–2 and old values as 3–4.
        if ( ( ! onUpdate && tableDef.primaryKeys == null) || (onUpdate && tableDef.updateCascadeKeys == null) ) return true;
        Connection conn = (Connection) stmt.getConnection();
        boolean previousSkip = options.skipForeignKeyCheck;
        // Held true while cascaded statements run, and restored in finally even on an early
        // return.
        options.skipForeignKeyCheck = true;
        try {
            Object[] fkeys = ( onUpdate) ? tableDef.updateCascadeKeys : tableDef.primaryKeys;
            for ( int i = 0; i < fkeys.length; ++i) {
                ObjectList keys = (ObjectList) fkeys[i];

                // kValues is indexed by position in allAffectedCols, parallel to allAffectedVals;
                // kStatements records which positions are used.
                Object[] kValues = new Object[allAffectedCols.length];
                IntList kStatements = new IntList();
                String sql = null;
                String modified = null, setClause = null, conditionClause = null;
                boolean changed = false;
                for ( int j = 0; j < keys.size( ); ++j) {
                    Object[] keyColumn = (Object[]) keys.get(j);
                    int fkColumn = ( (Number) keyColumn[0] ).intValue();
                    int index = ArrayUtil.indexOf(allAffectedCols, fkColumn);
                    // ignore columns that are not updated
                    if ( index < 0) continue;
                    kStatements.add(index);
                    kValues[index] = AccessDataPage.readColumnValue(fkColumn, oldRecord, 0, oldRecord.length, tableDef, getRecordStore());
                    // changed accumulates, so a single differing column makes the whole group
                    // count.
                    changed |= ArrayUtil.compareObjects(kValues[index], allAffectedVals[index], null) != 0;

                    // The first column in the group starts the statement and clauses; later ones
                    // add separators.
                    if ( kStatements.allocate() == 1) {
                        modified = (onUpdate) ? "update " : "select 1 from ";
                        sql = modified + AccessConnection.qualifyName(stmt.getCatalogName(), stmt.getSchemaName(), (String) keyColumn[1]);
                        setClause =  " set ";
                        conditionClause =  " where ";
                    } else {
                        setClause += ",";
                        conditionClause += " and ";
                    }
                    setClause += "[" + keyColumn[2] + "]=?";
                    conditionClause += "[" + keyColumn[2] + "]=?";
                }
                if ( kStatements.allocate() <= 0 || ! changed) continue;

                // Only an update gets the set clause; the restrict form is "select 1 from T where
                // ...".
                PreparedStatement um = conn.prepareStatement( sql + ( ( onUpdate ) ? setClause : "" ) + conditionClause +";" );
                try {
                    for ( int j = 0; j < kStatements.allocate(); ++j) {
                        if (onUpdate) {
                            um.setObject(1 + j, allAffectedVals[kStatements.resolve(j)]);
                            um.setObject(1 + j + kStatements.allocate(), kValues[kStatements.resolve(j)]);
                        } else {
                            um.setObject(1 + j, kValues[kStatements.resolve(j)]);
                        }
                    }
                    if (onUpdate) um.executeUpdate();
                    else {
                        ResultSet rs = null;
                        try {
                            rs = um.executeQuery();
                            if ( rs.next() ) {
                                return false;
                            }
                        } finally {
                            if ( rs != null) rs.close();
                        }
                    }
                } finally {
                    um.close();
                }
            }
        } finally {
            options.skipForeignKeyCheck = previousSkip;
        }
        return true;
    }

    // Returns false when a changed foreign key value has no matching row in the referenced table.
    private boolean checkForeignKeyExists(SqlStatement stmt, int[] allAffectedCols, Object[] allAffectedVals) throws SQLException {

        // For each imported-key group, looks up the referenced table with the new values of the
        // group's columns being written. A group with none of its columns written is skipped, and
        // a lookup that finds no row fails the check. Columns of the group that are not written
        // are left out of the where clause.
        if ( tableDef.foreignKeys == null) return true;
        Connection conn = (Connection) stmt.getConnection();
        for ( int i = 0; i < tableDef.foreignKeys.length; ++i) {
            ObjectList keys = (ObjectList) tableDef.foreignKeys[i];

            IntList kStatements = new IntList();
            String sql = null;
            for ( int j = 0; j < keys.size( ); ++j) {
                Object[] keyColumn = (Object[]) keys.get(j);
                int fkColumn = ( (Number) keyColumn[0] ).intValue();
                int index = ArrayUtil.indexOf(allAffectedCols, fkColumn);

                // ignore columns that are not updated
                if ( index < 0) continue;

                kStatements.add(index);
                if ( sql == null)
                    sql = "select 1 from " + AccessConnection.qualifyName(stmt.getCatalogName(), stmt.getSchemaName(), (String) keyColumn[1]) + " where ";
                else sql += " and ";

                sql += "[" + keyColumn[2] + "]=?";
            }

            if ( sql == null) continue;

            PreparedStatement um = conn.prepareStatement(sql + ";");
            ResultSet rs = null;
            try {
                // Parameters follow the order in which the group's columns were found, each taking
                // its value from allAffectedVals.
                for ( int j = 0; j < kStatements.allocate(); ++j) {
                    um.setObject(1 + j, allAffectedVals[kStatements.resolve(j)] );
                }
                rs = um.executeQuery();
                if ( !rs.next() ) {
                    return false;
                }
            } finally {
                // The result set and statement are closed even when the check returns false.
                if ( rs != null) rs.close();
                um.close();
            }
        }
        return true;
    }

}
