package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A value taken from the current row of a cursor and kept after the cursor moves on.
 */
abstract class ValueHolderBase {

    /**
     * Must copy what it needs, because the cursor's row changes after this call.
     */
    protected abstract void readValue(AbstractCursor cursor) throws SQLException;

    protected abstract void clearValue();

    protected abstract boolean isNull();
}
