package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

/**
 * The tables of one plan while it runs: the cursor of each source in join order, and for each
 * source where its current row comes from. A column of a source reads the cursor's current row,
 * except while the source is null-extended (the unmatched side of an outer join), or while a row
 * saved by snapshot has been put back by restore (grouping and sorting work on saved rows).
 */
class JoinPlan {

    protected BaseConnection connection;

    protected FileOptions settings;

    /** the cursor of each source, in join order */
    protected AbstractCursor[] tables = new AbstractCursor[0];

    /** true for a cursor this plan opened, which release gives back */
    protected boolean[] owned = new boolean[0];

    /** true while a source stands for its null row */
    protected boolean[] nulled = new boolean[0];

    /** a saved row put back for a source, or null to read the cursor */
    protected Object[][] held = new Object[0][];

    /** the parameter markers of the plan's expressions */
    protected ObjectArrayList parameters = new ObjectArrayList(2);

    protected JoinPlan(BaseConnection connection, FileOptions settings) {
        this.connection = connection;
        this.settings = settings;
    }

    /**
     * Adds a source and returns its position in the join.
     */
    protected int addSource(AbstractCursor cursor, boolean owner) {
        int n = tables.length;
        AbstractCursor[] t = new AbstractCursor[n + 1];
        System.arraycopy(tables, 0, t, 0, n);
        t[n] = cursor;
        tables = t;
        boolean[] o = new boolean[n + 1];
        System.arraycopy(owned, 0, o, 0, n);
        o[n] = owner;
        owned = o;
        nulled = new boolean[n + 1];
        Object[][] h = new Object[n + 1][];
        System.arraycopy(held, 0, h, 0, n);
        held = h;
        return n;
    }

    /**
     * Opens a table of the connection for the given purpose (73 insert, 74 select, 75 select for
     * update, 76 update, 77 delete) and adds it as a source owned by this plan.
     */
    protected int openSource(int purposes, QualifiedName name, int fetchSize) throws SQLException {
        if (connection == null) {
            throw SQLState.SQLException("No connection to open " + name.getTable(), 393216);
        }
        // Mode 6 reads, mode 1 reads and writes.
        int mode = purposes == 74 ? 6 : 1;
        AbstractCursor cursor = connection.openTable(purposes, name, mode, fetchSize, false);
        return addSource(cursor, true);
    }

    /**
     * The value of a column of a source in the current row of the join.
     */
    protected Object valueOf(int source, int position, ResultColumn column, int blockCount,
            String charset) throws SQLException {
        if (nulled[source]) {
            return null;
        }
        if (held[source] != null) {
            return held[source][position];
        }
        return tables[source].getValue(column, blockCount, charset);
    }

    /**
     * Reads the current row of every source into a new array, so that it can be put back later.
     */
    protected Object[] snapshot(int blockCount, String charset) throws SQLException {
        Object[] rows = new Object[tables.length];
        for (int i = 0; i < tables.length; i++) {
            if (nulled[i]) {
                continue;
            }
            if (held[i] != null) {
                rows[i] = held[i];
                continue;
            }
            AbstractCursor cursor = tables[i];
            int count = cursor.getColumnCount();
            Object[] row = new Object[count + 1];
            for (int j = 0; j < count; j++) {
                row[j] = cursor.getValue(cursor.getColumn(j), blockCount, charset);
            }
            // The last slot keeps the row id, so that a saved row can still be found in its table.
            row[count] = cursor.getBytes();
            rows[i] = row;
        }
        return rows;
    }

    /**
     * Puts back a row saved by snapshot; a source that was null-extended then stays null.
     */
    protected void restore(Object[] rows) {
        for (int i = 0; i < tables.length; i++) {
            held[i] = (Object[]) rows[i];
            nulled[i] = rows[i] == null;
        }
    }

    /**
     * Makes every source read its cursor again.
     */
    protected void resume() {
        for (int i = 0; i < tables.length; i++) {
            held[i] = null;
            nulled[i] = false;
        }
    }

    /**
     * Gives up the ownership of a source's cursor, which the caller now releases.
     */
    protected AbstractCursor handOver(int source) {
        owned[source] = false;
        return tables[source];
    }

    /**
     * Releases every cursor this plan opened. All are released even if one fails; the first
     * failure is thrown afterwards.
     */
    protected void release(int cause) throws SQLException {
        SQLException error = null;
        for (int i = 0; i < tables.length; i++) {
            if (owned[i] && tables[i] != null) {
                try {
                    ResourceUtil.release(tables[i], cause);
                } catch (SQLException e) {
                    if (error == null) {
                        error = e;
                    }
                }
            }
            tables[i] = null;
        }
        tables = new AbstractCursor[0];
        owned = new boolean[0];
        nulled = new boolean[0];
        held = new Object[0][];
        if (error != null) {
            throw error;
        }
    }
}
