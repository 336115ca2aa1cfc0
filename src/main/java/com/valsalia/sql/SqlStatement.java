package com.valsalia.sql;

import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * One session's statement over an opened table, as BaseConnection.newSelectCursor creates it by
 * isolation level. It is bound to the table by setTable, reads and writes through it, and takes
 * part in the session's transaction: TransactionContext keeps it while the transaction runs, and
 * a locked statement is also one of its operations.
 */
public abstract class SqlStatement implements TransactionOperation, com.valsalia.sql.common.TableLock, PhysicalTable,
        com.valsalia.sql.common.StatementEntry {

    /**
     * Null outside a session; the session getters then return null, or 0 for the session id.
     */
    protected TransactionContext readContext;

    protected String alias;

    protected QualifiedName name;

    protected int mode;

    protected FileOptions settings;

    /**
     * The charset values are read and evaluated with.
     */
    protected String env;

    /**
     * The owner of the row locks this statement takes: its session, or the statement itself
     * outside one.
     */
    public Object owner;

    private TableHandle table;

    /**
     * Starts at 1 for the open that created the statement. setTable inside a transaction and
     * addUse each add one, and close takes one away.
     */
    private int useCount = 1;

    private boolean locked = false;

    /**
     * -1 means not counted yet. setTable sets it back to -1 so a new table is counted afresh.
     */
    private int rowCount = -1;

    protected SqlStatement(TransactionContext context, String alias, QualifiedName name, int mode, FileOptions settings) {
        this.readContext = context;
        this.alias = alias;
        this.name = name;
        this.mode = mode;
        this.settings = settings;
        // Null when there are no settings.
        this.env = settings == null ? null : settings.encoding;
        this.owner = context == null ? (Object) this : context;
    }

    /**
     * Binds the statement to its table. Inside a transaction the statement is then one of the
     * session's, so later opens of the table in the transaction reuse it.
     */
    public void setTable(TableHandle table) {
        this.table = table;
        this.rowCount = -1;
        // Under TRANSACTION_NONE the statement is not registered, and its only use is the open
        // that created it.
        if (readContext != null && readContext.isolationLevel != java.sql.Connection.TRANSACTION_NONE) {
            // The transaction holds the statement until it ends, as one more use.
            useCount++;
            readContext.addStatement(this);
        }
    }

    public TableHandle getTable() throws SQLException {
        if (table == null) {
            throw SQLState.SQLException("Failed to access table " + getTableName() + " for it has been closed.", 393216);
        }
        return table;
    }

    protected TableHandle getStatementObject() throws SQLException {
        return getTable();
    }

    protected boolean isDetached() {
        return table == null;
    }

    public TransactionContext getTransaction() {
        return readContext;
    }

    /**
     * The connection of the session, or null outside one.
     */
    public Object getConnection() {
        return readContext == null ? null : readContext.connection;
    }

    public int getSessionId() {
        return readContext == null || readContext.connection == null ? 0 : readContext.connection.getSessionId();
    }

    public com.valsalia.sql.common.ConnectionPool getPool() {
        return readContext == null || readContext.connection == null ? null : readContext.connection.getPool();
    }

    public com.valsalia.sql.common.AbstractSession getSession() {
        return readContext == null ? null : readContext.connection;
    }

    public String getName() {
        return getTableName();
    }

    /**
     * How the table is locked, as the lock listing shows it.
     */
    public String getStatus() {
        return table == null ? "CLOSED" : table.describeLock();
    }

    /**
     * The table lock, the physical table and the statement entry the admin is shown: the table's
     * name, its file, the database it is in and how it is locked.
     */
    public String getDisplayName() {
        return getTableName();
    }

    public String getState() {
        return getStatus();
    }

    public String getFilePath() {
        DbFile file = table == null ? null : table.getLockHandle();
        return file == null ? null : file.getPath();
    }

    public String getLabel() {
        return getFilePath();
    }

    public String getKind() {
        return getCatalogName();
    }

    public String getText() {
        return getTableName();
    }

    public String getCatalogName() {
        return name == null ? null : name.getCatalog();
    }

    public String getSchemaName() {
        return name == null ? null : name.getSchema();
    }

    public String getTableName() {
        if (table != null) {
            return table.getTableName();
        }
        // Once closed, the name comes from the parsed QualifiedName instead of the table.
        return name == null ? null : name.getTable();
    }

    /**
     * Row count of the table; the first count is kept until refresh asks for a new one.
     */
    protected int getRowCount(boolean refresh) throws SQLException {
        // The lock call runs only on refresh or on the first count, so later calls return the kept
        // value.
        if (refresh || rowCount < 0) {
            rowCount = getTable().setLock(refresh, settings == null ? 0 : settings.lockTimeout);
        }
        return rowCount;
    }

    protected int getCacheLimit() {
        // 4800 when no settings are given.
        return settings == null ? 4800 : settings.cacheSize;
    }

    /**
     * A statement reused by another open of the same table counts one more use.
     */
    public void addUse() {
        useCount++;
    }

    public int getUseCount() {
        return useCount;
    }

    /**
     * Locks the table for the rest of the transaction: a table that keeps row locks locks its
     * header row for the session, any other table takes one more hold.
     */
    public void lock() throws SQLException {
        // A second call takes nothing more, so lock can be called on every operation.
        if (!locked) {
            TableHandle t = getTable();
            if (t instanceof BaseTable) {
                ((BaseTable) t).lockRecordOwned(owner, com.valsalia.global.Constants.HEADER_ROWID, false,
                        settings == null ? 0 : settings.lockTimeout);
            } else {
                // This extra hold is given back in close, but only for tables other than
                // BaseTable.
                t.setFlags(mode);
            }
            locked = true;
        }
    }

    protected boolean fetchByBookmark(Object row, byte[] bookmark) throws SQLException {
        return false;
    }

    protected boolean loadByBookmark(Object row, byte[] bookmark) throws SQLException {
        return false;
    }

    public void collectActions(Vector actions) throws SQLException {
    }

    public ResultSet getActionResultSet() throws SQLException {
        return null;
    }

    protected void attachBuffer(RowBuffer buffer) {
    }

    public void onCommit() {
    }

    public void onRollback() {
    }

    /**
     * As an operation of the transaction the statement stands for its table lock: there is
     * nothing to write at commit and nothing to undo.
     */
    public void commit() throws SQLException {
    }

    public void undo(boolean all) throws SQLException {
    }

    public boolean validate() throws SQLException {
        return table != null && !table.isClosed();
    }

    /**
     * Matches the {name, file} pair that TransactionContext.findStatement looks for.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Object[]) {
            Object[] key = (Object[]) other;
            // A key of another length never matches, and neither does an unnamed or closed
            // statement.
            if (key.length != 2 || name == null || table == null) {
                return false;
            }
            if (!(key[0] instanceof QualifiedName)) {
                return false;
            }
            QualifiedName target = (QualifiedName) key[0];
            DbFile file = table.getLockHandle();
            // Name parts ignore case, and null matches only null. The file must be the same object
            // or equal to it.
            return same(name.getTable(), target.getTable()) && same(name.getSchema(), target.getSchema())
                    && same(name.getCatalog(), target.getCatalog()) && (file == key[1] || (file != null && file.equals(key[1])));
        }
        // Any other object equals only this same statement.
        return other == this;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        // An identity hash, in line with the identity comparison used for objects that are not
        // keys.
        return System.identityHashCode(this);
    }

    /**
     * Gives up one use. The last one releases the row locks and the hold on the table.
     */
    public void close(int cause) throws SQLException {
        // Earlier uses only count down. Extra closes after the last one find table null and
        // release nothing.
        if (--useCount > 0) {
            return;
        }
        TableHandle t = table;
        if (t != null && getSession() != null) {
            // the admin learns the table is given back while its name and file are still known
            getSession().doTransaction(301, this);
        }
        // From here getTable throws, validate is false and getStatus shows CLOSED.
        table = null;
        if (t != null) {
            t.applyRecordChange(this);
            // Only a table other than BaseTable took an extra hold in lock, so only that one gives
            // it back.
            if (locked) {
                locked = false;
                if (!(t instanceof BaseTable)) {
                    t.setRange(1, mode);
                }
            }
            // gives back the hold that opening the table took
            t.setRange(mode, 0);
        }
    }
}
