package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

/**
 * The tables of one plan while it runs: the cursor of each source in join order, the rows each
 * source visits, and for each source where its current row comes from. A column of a source reads
 * the cursor's current row, except while the source is null-extended (the unmatched side of an
 * outer join), or while a row saved by snapshot has been put back by restore (grouping works on
 * saved rows).
 */
class JoinPlan {

    protected BaseConnection connection;

    protected FileOptions settings;

    /** the cursor of each source, in join order */
    protected AbstractCursor[] tables = new AbstractCursor[0];

    /**
     * The rows of a source that the join visits, in order: every row of the source's cursor.
     * next moves the cursor onto each in turn.
     */
    static final class Visit extends ResultRows {

        /** the index of the current row, -1 before the first */
        int position = -1;

        final JoinPlan plan;

        Visit(JoinPlan plan) {
            super(new IntList(), false, 0);
            this.plan = plan;
        }

        /**
         * Moves the cursor to its next row; false once there is none left.
         */
        boolean next(AbstractCursor cursor) throws SQLException {
            // moveTo(1) steps one row forward, and position counts the steps taken.
            if (cursor.moveTo(1)) {
                position++;
                return true;
            }
            return false;
        }

        /**
         * Goes back to before the first row.
         */
        void rewind(AbstractCursor cursor) throws SQLException {
            position = -1;
            // Rewinding opens the cursor again.
            cursor.open();
        }
    }

    /** the rows each source visits */
    protected Visit[] visits = new Visit[0];

    /** true for a cursor this plan opened, which release gives back */
    protected boolean[] owned = new boolean[0];

    /** for a table this plan opened: its name, and the purpose it was opened for */
    protected QualifiedName[] names = new QualifiedName[0];

    protected int[] purposes = new int[0];

    protected int[] fetchSizes = new int[0];

    /** true for a table a result set took over, which the next run opens again */
    protected boolean[] handedOver = new boolean[0];

    /** true while a source stands for its null row */
    protected boolean[] nulled = new boolean[0];

    /** true once an outer source has matched a row of the sources before it */
    protected boolean[] matched = new boolean[0];

    /** a saved row put back for a source, or null to read the cursor */
    protected Object[][] held = new Object[0][];

    /** the parameter markers of the plan's expressions */
    protected ObjectArrayList parameters = new ObjectArrayList(2);

    /** the plans of the subqueries of the plan's expressions, closed with it */
    protected ObjectArrayList subplans = new ObjectArrayList(1);

    /** true when the plan's result set may change the rows it reads, so its tables open writable */
    protected boolean writable;

    /** true once the join has moved past its start */
    protected boolean started;

    /** the number of joined rows passed since the start */
    protected int produced;

    protected JoinPlan(BaseConnection connection, FileOptions settings) {
        this.connection = connection;
        this.settings = settings;
    }

    /**
     * Adds a source and returns its position in the join.
     */
    protected int addSource(AbstractCursor cursor, boolean owner) {
        // Every per-source array grows by one in step, and n, the new source's position, indexes
        // the new slot in each.
        int n = tables.length;
        AbstractCursor[] t = new AbstractCursor[n + 1];
        System.arraycopy(tables, 0, t, 0, n);
        t[n] = cursor;
        tables = t;
        Visit[] v = new Visit[n + 1];
        System.arraycopy(visits, 0, v, 0, n);
        v[n] = new Visit(this);
        visits = v;
        boolean[] o = new boolean[n + 1];
        System.arraycopy(owned, 0, o, 0, n);
        o[n] = owner;
        owned = o;
        QualifiedName[] q = new QualifiedName[n + 1];
        System.arraycopy(names, 0, q, 0, n);
        // names, purposes and fetchSizes get an empty slot here; only openSource fills them, so
        // reopen never reopens a source added directly.
        names = q;
        int[] p = new int[n + 1];
        System.arraycopy(purposes, 0, p, 0, n);
        purposes = p;
        int[] f = new int[n + 1];
        System.arraycopy(fetchSizes, 0, f, 0, n);
        fetchSizes = f;
        // These three start out all false for every source, not only the new one.
        handedOver = new boolean[n + 1];
        nulled = new boolean[n + 1];
        matched = new boolean[n + 1];
        Object[][] h = new Object[n + 1][];
        System.arraycopy(held, 0, h, 0, n);
        held = h;
        return n;
    }

    /**
     * Opens a table of the connection for the given purpose (73 insert, 74 select, 75 select for
     * update, 76 update, 77 delete) and adds it as a source owned by this plan.
     */
    protected int openSource(int purpose, QualifiedName name, int fetchSize) throws SQLException {
        // The new source's name, purpose and fetch size are kept so that reopen can open the table
        // the same way.
        int n = addSource(open(purpose, name, fetchSize), true);
        names[n] = name;
        purposes[n] = purpose;
        fetchSizes[n] = fetchSize;
        return n;
    }

    private AbstractCursor open(int purpose, QualifiedName name, int fetchSize) throws SQLException {
        if (connection == null) {
            throw SQLState.SQLException("No connection to open " + name.getTable(), 393216);
        }
        // Mode 6 reads, mode 3 reads and writes; both are shared, since a cached plan keeps its
        // tables open.
        return connection.openTable(purpose, name, purpose == 74 && !writable ? 6 : 3, fetchSize, false);
    }

    /**
     * Opens again each table a result set took over.
     */
    protected void reopen() throws SQLException {
        for (int i = 0; i < tables.length; i++) {
            if (handedOver[i]) {
                // The new cursor starts before its first row, so the visit position goes back to
                // -1.
                tables[i] = open(purposes[i], names[i], fetchSizes[i]);
                owned[i] = true;
                handedOver[i] = false;
                visits[i].position = -1;
            }
        }
    }

    /**
     * The value of a column of a source in the current row of the join.
     */
    protected Object valueOf(int source, int position, ResultColumn column, int flags, String charset)
            throws SQLException {
        // A null-extended source takes precedence over a held row, and a held row over the cursor.
        if (nulled[source]) {
            return null;
        }
        if (held[source] != null) {
            return held[source][position];
        }
        AbstractCursor cursor = tables[source];
        return cursor.getValue(cursor.getColumn(position), flags, charset);
    }

    /**
     * Reads the current row of every source into a new array, so that it can be put back later.
     */
    protected Object[] snapshot(int flags, String charset) throws SQLException {
        Object[] rows = new Object[tables.length];
        for (int i = 0; i < tables.length; i++) {
            // A null-extended source leaves null in the snapshot, and restore turns that null back
            // into a null-extended source.
            if (nulled[i]) {
                continue;
            }
            if (held[i] != null) {
                // A held row is reused, not copied.
                rows[i] = held[i];
                continue;
            }
            AbstractCursor cursor = tables[i];
            int count = cursor.getColumnCount();
            Object[] row = new Object[count];
            for (int j = 0; j < count; j++) {
                row[j] = cursor.getValue(cursor.getColumn(j), flags, charset);
            }
            rows[i] = row;
        }
        return rows;
    }

    /**
     * Puts back a row saved by snapshot; a source that was null-extended then stays null.
     */
    protected void restore(Object[] rows) {
        for (int i = 0; i < tables.length; i++) {
            // rows must have at least one entry per source.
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
     * Gives the cursor of a source to the caller, who releases it; the next run opens the table
     * again.
     */
    protected AbstractCursor handOver(int source) {
        owned[source] = false;
        // Only a table this plan opened by name is marked for reopening.
        handedOver[source] = names[source] != null;
        return tables[source];
    }

    /**
     * Releases every cursor this plan opened. All are released even if one fails; the first
     * failure is thrown afterwards.
     */
    protected void release(int cause) throws SQLException {
        SQLException error = null;
        for (int i = 0; i < subplans.size(); i++) {
            try {
                ((QueryPlan) subplans.get(i)).descriptor.close(cause);
            } catch (SQLException e) {
                error = e;
            }
        }
        // Subplans are cleared so a later release does not close them again.
        subplans.clear();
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
            // Cursors this plan does not own are dropped without being released.
            tables[i] = null;
        }
        // Every per-source array is emptied, so a later addSource starts again at position 0.
        tables = new AbstractCursor[0];
        visits = new Visit[0];
        owned = new boolean[0];
        names = new QualifiedName[0];
        purposes = new int[0];
        fetchSizes = new int[0];
        handedOver = new boolean[0];
        nulled = new boolean[0];
        matched = new boolean[0];
        held = new Object[0][];
        if (error != null) {
            throw error;
        }
    }
}
