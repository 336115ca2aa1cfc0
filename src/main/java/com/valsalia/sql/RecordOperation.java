package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A row written in a transaction: type 73 inserts, 76 updates and 77 deletes the row key. The
 * table of the statement checks it before commit, writes it at commit and undoes it at rollback.
 */
public class RecordOperation implements TransactionOperation {

    public SqlStatement statement;

    public int type;

    public byte[] key;

    public byte[] oldValues;

    public byte[] newValues;

    /**
     * The charset the row values are encoded with.
     */
    public String source;

    public int timeout;

    /**
     * blockCount, the block count of the file options the row was written with, is not needed
     * after the write.
     */
    public RecordOperation(SqlStatement statement, int type, byte[] key, byte[] oldValues, byte[] newValues, int blockCount, int timeout,
            String source) {
        this.statement = statement;
        // type is 73, 76 or 77, as the class comment gives.
        this.type = type;
        this.key = key;
        this.oldValues = oldValues;
        this.newValues = newValues;
        this.source = source;
        this.timeout = timeout;
    }

    protected BaseTable getTable() throws SQLException {
        // The statement's table must be a BaseTable; any other table fails this cast.
        return (BaseTable) statement.getTable();
    }

    public boolean validate() throws SQLException {
        // Checking before commit means trying the table lock for this operation; false means the
        // lock was not taken.
        return getTable().tryLockTable(this);
    }

    public void commit() throws SQLException {
        // Committing gives the table lock back.
        getTable().unlockTable(this);
    }

    public void undo(boolean all) throws SQLException {
        // all is passed on to the table's rollback unchanged.
        getTable().rollbackOperation(this, all);
    }
}
