/*
 * A ResultStateBase that takes column indexes and filter presence from the plan's where clause.
 * When the owner has callbacks, it also builds a RowCallback over them. release drops the column
 * indexes and, if a record buffer is set, flushes it before dropping it.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.RecordBuffer;
import com.valsalia.aggregate.RowCallback;

import java.sql.SQLException;

class ResultRowState extends ResultStateBase {
    protected int[] columnIndexes = null;
    protected RecordBuffer cursorData = null;
    protected RowCallback keyComparator = null;
    protected boolean hasFilter = false;
    protected LobCache lobCache = null;
    
    protected ResultRowState(QueryPlan plan, QueryDescriptor owner,
            Object[] columns, int newColumnCount, int viewColumnCount, int initSize)
            throws SQLException {
        super(owner, columns, newColumnCount, viewColumnCount);
        // plan.where is read here and below, so the plan must carry a where clause.
        columnIndexes = plan.where.columnIndexes;
        if (owner.callback != null)
            keyComparator = new RowCallback(owner.callback,
                    plan.where.buffer == null ? null : plan.where.keys,
                    plan.where.buffer == null ? null : owner.keyColumns, initSize);
        // hasFilter depends only on whether the where clause has keys.
        hasFilter = plan.where.keys != null;
    }
    
    protected void release() {
        super.release();
        columnIndexes = null;
        if (cursorData != null) {
            // The buffer is flushed before the reference is dropped.
            cursorData.flush();
            cursorData = null;
        }
    }
}
