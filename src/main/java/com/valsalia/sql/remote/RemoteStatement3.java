/*
 * Runs SQL over a RemoteProtocol session and exposes the replies through the java.sql.Statement
 * interface. Each execute path goes through invokeQuery, which first closes and drops whatever the
 * previous call left, then wraps each reply item and appends every ResultSet and update count to
 * the shared results list in reply order. getResultSet, getUpdateCount and getMoreResults then
 * walk that list through currentResultIndex, while executeBatch replays the SQL queued by addBatch
 * one statement at a time. Closing the statement detaches it from its connection, closes all held
 * results and releases the session, after which checkNotClosed rejects further use.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;

public class RemoteStatement3 implements java.sql.Statement {
    protected RemoteProtocol remoteSession;

    protected RemoteConnection3 connection = null;

    /**
     * Ordered mix of ResultSet objects and Number update counts from the last execution, guarded
     * by synchronizing on the list itself and emptied before each new command.
     */
    protected ObjectArrayList results = new ObjectArrayList(10);

    /**
     * SQL strings queued by addBatch, run in insertion order by executeBatch and cleared
     * afterwards whether or not the batch succeeds.
     */
    protected ObjectArrayList batchSql = new ObjectArrayList(10);

    protected int maxFieldSize = 0;

    protected int maxRows = 0;

    /**
     * Zero means no hint; setMaxRows and setFetchSize reject a positive fetch size above a
     * positive maxRows. The value is handed to each RemoteResultSet when it is created.
     */
    private int fetchSize = 0; 

    private int fetchDirection = ResultSet.FETCH_FORWARD; // 1000

    /**
     * Starts from the session's saved timeout in the constructor; setQueryTimeout only rejects
     * negatives and stores the value.
     */
    private int queryTimeout = 0; // in seconds

    private int resultSetConcurrency = 1007;

    private int resultSetType = 1003;
    
    private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    
    private boolean closed = false;
    
    /**
     * Same values as the java.sql.Statement constants, so getMoreResults(int) accepts either.
     */
    static final int CLOSE_CURRENT_RESULT = 1;
    
    static final int KEEP_CURRENT_RESULT = 2;
    
    static final int CLOSE_ALL_RESULTS = 3;

    private boolean escapeProcessing = false;

    String cursorName;

    private ResultSet currentResultSet = null;

    /**
     * Position in results read by getResultSet and getUpdateCount; reset to 0 whenever results is
     * cleared.
     */
    private int currentResultIndex = 0;

    private int retryCount;

    /**
     * Set by the execute and executeUpdate overloads that take key arguments before they delegate;
     * the plain overloads leave the last value in place.
     */
    private int generatedFlag;

    static final int RETURN_GENERATED_KEYS = 1;

    static final int SUCCESS_NO_INFO = -2;

    static final int EXECUTE_FAILED = -3;

    static final int NO_GENERATED_KEYS = 2;
    
    protected String getSql() throws SQLException {
        // Returns the connection's URL, not any SQL text, and fails once the statement is closed.
        checkNotClosed();
        return connection.getUrl();
    }

    protected java.util.Calendar getCalendar() {
        // close sets connection to null, so a closed statement yields no calendar instead of
        // failing.
        if (connection != null) {
            return connection.getCalendar();
        } else
            return null;
    }

    protected RemoteStatement3(RemoteProtocol remoteSession,
            RemoteConnection3 connection, int resultSetType,
            int resultSetConcurrency, int holdability) throws SQLException {
        this.remoteSession = remoteSession;
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.holdability = holdability;
        // The timeout comes from shared session state, so a value saved there before construction
        // becomes this statement's starting timeout.
        this.queryTimeout = remoteSession.sessionState.savedTimeout;
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        checkNotClosed();
        // The cast holds because invokeQuery returns either null or the first ResultSet for
        // command 74; a reply without a result set gives null.
        return (ResultSet) invokeQuery(74, sql); // query command
    }

    public int executeUpdate(String sql) throws SQLException {
        checkNotClosed();
        // Yields the first update count in the reply, or 0 when there is none.
        return updateInternal(sql);
    }

    public int[] executeBatch() throws SQLException {
        checkNotClosed();
        try {
            IntList batchCounts = new IntList(batchSql.size());
            for (int i = 0; i < batchSql.size(); ++i) {
                try {
                    batchCounts.add(updateInternal((String) batchSql.get(i)));
                    // One batch entry can yield several update counts: every Number after the
                    // first entry of results is appended too, so the returned array can be longer
                    // than the batch. For example, a first statement returning counts 2 and 3 and
                    // a second returning 1 give {2, 3, 1}.
                    if (results.size() > 1) {
                        for (int index = 1; index < results.size(); ++index) {
                            Object o = results.get(index);
                            if (o instanceof Number)
                                batchCounts.add(((Number) o).intValue());
                        }
                    }
                } catch (SQLException ex) {
                    // The counts gathered before the failing statement go into the exception, so
                    // the caller can tell how far the batch got; the original error is chained as
                    // the next exception.
                    BatchUpdateException bue = new BatchUpdateException(ex
                            .toString(), ex.getSQLState(), ex.getErrorCode(),
                            batchCounts.toArray());
                    bue.setNextException(ex);
                    throw bue;
                }
            }
            return batchCounts.toArray();
        } finally {
            // Runs on success and failure alike, so a failed batch has to be queued again before
            // it can be rerun.
            clearBatch();
        }
    }

    public boolean execute(String sql) throws SQLException {
        checkNotClosed();
        // invokeQuery returns the first wrapped reply item for this command whatever its type, so
        // the result is true only when that item is a ResultSet; a reply starting with an update
        // count gives false even if a result set follows.
        Object ret = invokeQuery(-80298029, sql); // generic execute command
        if (ret instanceof ResultSet)
            return true;
        else
            return false;
    }

    private void clearResults() throws SQLException {
        synchronized (results) {
            try {
                // Removes every entry; the index is reset in finally even when a close fails.
                closeResults(results.size());
            } finally {
                currentResultIndex = 0;
            }
        }
    }

    /**
     * Removes up to count entries from the front of results, closing each ResultSet and simply
     * dropping update counts. A close failure does not stop the loop: each new failure gets the
     * previous one as its next exception, and the last is thrown after the lock is released. For
     * example, count 2 on [rs1, 5, rs2] closes rs1, drops 5 and leaves [rs2].
     */
    private void closeResults(int count) throws SQLException {
        SQLException ex = null;
        synchronized (results) {
            while (count > 0 && results.size() > 0) {
                Object o = results.removeAt(0);
                if (o instanceof ResultSet) {
                    try {
                        ((ResultSet) o).close();
                    } catch (SQLException ex2) {
                        ex2.setNextException(ex);
                        ex = ex2;
                    }
                }
                --count;
            }
        }
        if (ex != null)
            throw ex;
    }

    protected int updateInternal(String sql) throws SQLException {
        Object ret = invokeQuery(76, sql); // update command
        // null means the reply held no update count, as when a query is run through this path.
        if (ret == null)
            return 0;
        // For command 76 invokeQuery only ever sets ret to a Number, so this cast holds.
        return ((Number) ret).intValue();
    }

    /**
     * A reply item of type Object[] describes a remote cursor. Slot 0 holds the bytes for a new
     * protocol, slot 1 the columns, slot 2 the cursor name, and slot 3 an int array whose first
     * element is the concurrency. The new protocol shares this session's settings.
     */
    protected Object wrapResult(Object result) throws SQLException {
        if (result instanceof Object[]) {
            Object[] info = (Object[]) result;
            RemoteProtocol proto = new RemoteProtocol(((byte[]) info[0]));
            proto.attachState(remoteSession.sessionState);
            ResultDesc desc = new ResultDesc();
            desc.columns = (com.valsalia.sql.common.SqlIdentifier[]) info[1];
            desc.cursorName = (String) info[2];
            // Only element 0 of the int array is read. For example, {1008} gives CONCUR_UPDATABLE.
            desc.concurrency = (((int[]) info[3]))[0];
            // fetchSize is read now, so a later setFetchSize does not change result sets already
            // created.
            result = new RemoteResultSet(proto, this, desc, fetchSize);
        } else if (result instanceof com.valsalia.sql.common.ArrayResultSet) {
            ((com.valsalia.sql.common.ArrayResultSet) result)
                    .setStatement(this);
        }
        // Anything else, such as an update count, passes through unchanged.
        return result;
    }

    /**
     * Discards the previous results before sending, then wraps each reply item in place and
     * appends every ResultSet and Number to results in reply order; other item types are neither
     * kept nor returned. The return depends on cmd: for 74 the first ResultSet, for 76 the first
     * Number, for -80298029 the first item whatever it is, otherwise null. For example, a reply
     * [3, rs] gives rs for 74, 3 for 76 and 3 for -80298029.
     */
    protected Object invokeQuery(int cmd, String sql) throws SQLException {
        clearResults();

        Object[] array = remoteSession.fetchBlock(cmd, sql);
        Object ret = null;
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                array[i] = wrapResult(array[i]);
                if (array[i] instanceof ResultSet) {
                    synchronized (results) {
                        results.add(array[i]); // ResultSet
                    }
                    if ((cmd == 74)
                            && (ret == null))
                        ret = array[i];
                } else if (array[i] instanceof Number) {
                    synchronized (results) {
                        results.add(array[i]); // Update Count
                    }
                    if ((cmd == 76)
                            && (ret == null))
                        ret = array[i];
                }
            }
            if ((cmd == -80298029) && (array.length > 0))
                ret = array[0];
        }
        return ret;
    }

    /**
     * Same wrapping, collection and return rules as invokeQuery, but the request goes through
     * runBatch with an argument array instead of an SQL string.
     */
    protected Object invokeWithArgs(int cmd, Object[] args) throws SQLException {
        clearResults();

        Object[] array = remoteSession.runBatch(cmd, args);
        Object ret = null;
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                array[i] = wrapResult(array[i]);
                if (array[i] instanceof ResultSet) {
                    synchronized (results) {
                        results.add(array[i]); // ResultSet
                    }
                    if ((cmd == 74)
                            && (ret == null))
                        ret = array[i];
                } else if (array[i] instanceof Number) {
                    synchronized (results) {
                        results.add(array[i]); // Update Count
                    }
                    if ((cmd == 76)
                            && (ret == null))
                        ret = array[i];
                }
            }
            if ((cmd == -80298029) && (array.length > 0))
                ret = array[0];
        }
        return ret;
    }

    protected void checkNotClosed() throws SQLException {
        // The closed flag is tested first, so after close the null connection is not dereferenced
        // here.
        if (closed)
            throw SQLState.SQLException("This statement is already closed.", 270339);
        connection.checkOpen();
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public void close() throws SQLException {
        if (!closed) {
            // Set first so that any later call, including the one from finalize, does nothing.
            closed = true;
            SQLException ex = null;
            try {
                // If untracking throws, connection is not nulled and results are not cleared; any
                // failure is kept and rethrown only after the session is released.
                connection.untrackStatement(this);
                connection = null;
                clearResults();
            } catch (SQLException ex2) {
                ex2.setNextException(ex);
                ex = ex2;
            }
            // Runs whether or not the steps above failed.
            remoteSession.release();
            if (ex != null)
                throw ex;
        }
    }

    public ResultSet getResultSet() throws SQLException {
        synchronized (results) {
            // An index past the end or an update count at this position gives null.
            if (results.size() > currentResultIndex) {
                Object o = results.get(currentResultIndex);
                if (o instanceof ResultSet)
                    return (ResultSet) o;
            }
        }
        return null;
    }

    public int getUpdateCount() throws SQLException {
        synchronized (results) {
            if (results.size() > currentResultIndex) {

                Object o = results.get(currentResultIndex);
                if (o instanceof Number)
                    return ((Number) o).intValue();
            }
        }
        // -1 means the current entry is a ResultSet or there are no entries left.
        return -1;
    }

    public boolean getMoreResults() throws SQLException {
        // Removes the current entry, closing it if it is a ResultSet.
        return getMoreResults(CLOSE_CURRENT_RESULT);
    }

    /**
     * CLOSE_ALL_RESULTS drops every entry up to and including the current one and restarts at
     * index 0. CLOSE_CURRENT_RESULT removes the current entry, so the next one moves into its slot
     * and the index stays put. Any other value keeps the entry and steps past it. The result is
     * true only when the new current entry is a ResultSet.
     */
    public boolean getMoreResults(int current) throws SQLException {
        if (current == CLOSE_ALL_RESULTS) {
            try {
                // For example, with index 1 two entries are removed and the entry that was at
                // index 2 becomes index 0.
                closeResults(currentResultIndex + 1);
            } finally {
                currentResultIndex = 0;
            }
        } else if (current == CLOSE_CURRENT_RESULT) {
            synchronized (results) {
                if (results.size() > currentResultIndex) {
                    Object o = results.removeAt(currentResultIndex);
                    if (o instanceof ResultSet)
                        ((ResultSet) o).close();
                }
            }
        } else // KEEP_CURRENT_RESULT
            ++currentResultIndex;
        // false can still mean an update count is now current; callers check getUpdateCount for -1
        // to know the list is exhausted.
        return getResultSet() != null;
    }

    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }

    public void setMaxFieldSize(int max) throws SQLException {
        if (max < 0) // max has to be >= 0
            throw SQLState.SQLException("Error: max>=0 in Statement.setMaxFieldSize(int max), but you have used " + max
                    + ".", 139299);
        this.maxFieldSize = max;
    }

    public int getMaxRows() throws SQLException {
        return maxRows;
    }

    public void setMaxRows(int max) throws SQLException {
        if (max < 0) // must be 0 or > 0
            throw SQLState.SQLException("Error: max>=0 in Statement.setMaxRows(int max), but you have used " + max
                    + ".", 139299);
        // Zero on either side means no limit, so the cross-check runs only when both are positive;
        // with fetchSize 50, setMaxRows(20) fails and setMaxRows(50) succeeds.
        if (max > 0 && fetchSize > 0) {
            if (max < fetchSize) {
                throw SQLState.SQLException("Error: maxRows should be greater than fetchSize, but you have used "
                        + max + ".", 139299);
            }
        }
        this.maxRows = max;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        // The session is told only on a change; the field starts false, so disabling before ever
        // enabling sends nothing.
        if (escapeProcessing != enable) {
            escapeProcessing = enable;
            remoteSession.setEscapeProcessing(escapeProcessing);
        }
    }

    public int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        if (seconds < 0)
            throw SQLState
                    .SQLException(
                            "Error: seconds>=0 in Statement.setQueryTimeout(int seconds), but you have used " + seconds
                                    + ".", 139299);
        this.queryTimeout = seconds;
    }

    public void cancel() throws SQLException {
        // Only closes and drops the results held here; the session is not contacted.
        clearResults();
    }

    public SQLWarning getWarnings() throws SQLException {
        return remoteSession.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        remoteSession.clearWarnings();
    }

    public void setCursorName(String name) throws SQLException {
        // null is stored as an empty string.
        if (name == null)
            this.cursorName = "";
        else
            this.cursorName = name;
    }

    public void setFetchDirection(int direction) throws SQLException {
        switch (direction) {
        case ResultSet.FETCH_FORWARD:
        case ResultSet.FETCH_REVERSE:
        case ResultSet.FETCH_UNKNOWN:
            // Each of the three accepted directions is stored as FETCH_FORWARD, so
            // getFetchDirection reports forward whatever was passed.
            this.fetchDirection = ResultSet.FETCH_FORWARD;
            break;
        default:
            throw SQLState
                    .SQLException(
                            "Statement.setFetchDirection(int direction) only accept ResultSet.FETCH_FORWARD, ResultSet.FETCH_REVERSE or ResultSet.FETCH_UNKNOWN",
                            217353);
        }
    }

    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException {
        if (rows < 0)
            throw SQLState.SQLException("Error: rows>=0 in Statement.setFetchSize(int rows), but you have used " + rows + ".",
                    139299);
        // Mirror of the check in setMaxRows: with maxRows 20, setFetchSize(50) fails while
        // setFetchSize(0) passes.
        if (maxRows > 0 && rows > 0) {
            if (maxRows < rows) {
                throw SQLState
                        .SQLException(
                                "Error: fetchSize should be less than maxRows, but you have used " + rows + ".",
                                139299);
            }
        }
        this.fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public int getResultSetConcurrency() throws SQLException {
        return resultSetConcurrency;
    }

    public int getResultSetType() throws SQLException {
        return resultSetType;
    }

    public void addBatch(String sql) throws SQLException {
        // null SQL is ignored rather than queued.
        if (sql != null)
            batchSql.add(sql);
    }

    public void clearBatch() throws SQLException {
        batchSql.clear();
    }

    public Connection getConnection() throws SQLException {
        // Fails after close, when connection would be null.
        checkNotClosed();
        return this.connection;
    }

    protected void finalize() throws SQLException {
        // close does nothing if the statement was already closed, so an earlier explicit close is
        // not repeated.
        close();
        results = null;
        batchSql = null;
    }

    protected void setRetryCount(int count) {
        retryCount = count;
    }

    protected int getGeneratedFlag() {
        return generatedFlag;
    }

    /**
     * Advances with CLOSE_CURRENT_RESULT, so the current entry is removed, and closed if it is a
     * ResultSet, as a side effect. The next entry is returned when it is a ResultSet; otherwise an
     * empty result set with one INTEGER column named GENERATED_KEY is built and tied to this
     * statement.
     */
    public ResultSet getGeneratedKeys() throws SQLException {
        ResultSet result = null;
        if (this.getMoreResults()) {
            result = this.getResultSet();
        }
        if (result == null) {
            com.valsalia.sql.common.SqlIdentifier[] columns = new com.valsalia.sql.common.SqlIdentifier[1];
            columns[0] = new com.valsalia.sql.common.SqlIdentifier(null, 0, "GENERATED_KEY", Types.INTEGER, 0, 11, 0, 0, null);
            ObjectArrayList rows = new ObjectArrayList(1);

            result = new com.valsalia.sql.common.ArrayResultSet(columns, rows, null);
            ((com.valsalia.sql.common.ArrayResultSet) result).setStatement(this);
        }
        return result;
    }

    protected void setGeneratedFlag(int flag) {
        generatedFlag = flag;
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        this.setGeneratedFlag(autoGeneratedKeys);
        return executeUpdate(sql);
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        // The index array is not forwarded; only the flag records that keys were requested.
        this.setGeneratedFlag(RETURN_GENERATED_KEYS);
        return executeUpdate(sql);
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        this.setGeneratedFlag(RETURN_GENERATED_KEYS);
        return executeUpdate(sql);

    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        this.setGeneratedFlag(autoGeneratedKeys);
        return execute(sql);
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        this.setGeneratedFlag(RETURN_GENERATED_KEYS);
        return execute(sql);
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        this.setGeneratedFlag(RETURN_GENERATED_KEYS);
        return execute(sql);
    }
    public int getResultSetHoldability() throws SQLException {
        return this.holdability;
    }
	public Object unwrap(Class iface) throws SQLException {
        try
        {
            // Class.cast throws ClassCastException when this statement is not an instance of
            // iface, which is turned into an SQLException.
            return iface.cast(this);
        }
        catch (ClassCastException cce)
        {
        	throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
        }
	}
	public boolean isWrapperFor(Class iface) throws SQLException {
		// A null class gives false instead of an exception.
		return ((iface != null) && iface.isInstance( this ));
	}
	 public void setPoolable(boolean poolable) throws SQLException
	    {
	        // Poolability is kept on the session rather than in a field of this statement.
	        remoteSession.setPoolable(poolable);
	    }

	public boolean isPoolable() throws SQLException {
		return remoteSession.isPoolable();
	}
	

	public void closeOnCompletion() throws SQLException {
		// Always throws, so callers must close the statement themselves.
		throw SQLState.SQLException("Statement.closeOnCompletion() isn't supported now.", 40960);
	}

	public boolean isCloseOnCompletion() throws SQLException {
		// Throws once closed; otherwise the answer is false, since closeOnCompletion is never
		// accepted.
		checkNotClosed();
		return false;
	}
}
