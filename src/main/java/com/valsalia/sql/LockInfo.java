package com.valsalia.sql;

/**
 * A row lock a table holds, as its lock listing shows it: who owns it, which row, and how the
 * table is locked.
 */
public class LockInfo {

    public Object owner;

    public TableHandle table;

    public byte[] rowId;

    /**
     * The row's record number, kept beside its row id bytes.
     */
    public int recordNumber;

    private String status;

    public LockInfo(Object owner, TableHandle table, byte[] rowId, int recordNumber, String status) {
        this.owner = owner;
        this.table = table;
        this.rowId = rowId;
        this.recordNumber = recordNumber;
        // The status is kept as given and is read only through getStatus.
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
