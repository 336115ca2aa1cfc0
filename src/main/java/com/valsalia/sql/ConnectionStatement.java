package com.valsalia.sql;

public abstract class ConnectionStatement extends TableHandle {
    protected ConnectionStatement(String path, String owner, int lockMode, int flags, int tableMode, int id, int cacheLimit) throws java.sql.SQLException {
        super(path, owner, lockMode, flags, tableMode, id, cacheLimit);
    }
}
