package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Work a transaction keeps until it ends: validate is asked before commit, commit applies the work
 * and undo takes it back, in rollback (all false) or after a commit that failed later (all true).
 */
public interface TransactionOperation {

    public boolean validate() throws SQLException;

    /**
     * When this throws, the operations that had already committed are undone with all true.
     */
    public void commit() throws SQLException;

    public void undo(boolean all) throws SQLException;
}
