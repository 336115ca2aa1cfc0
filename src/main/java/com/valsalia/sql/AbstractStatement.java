package com.valsalia.sql;

import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.ArrayResultSet;
import com.valsalia.sql.common.SqlIdentifier;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Calendar;

/**
 * Implements the <code>Statement</code> interface on a local connection, and is the base of the
 * prepared and callable statements. An execution hands a cached statement to the connection and
 * keeps what it returns: update counts and result sets, read in turn through getResultSet,
 * getUpdateCount and getMoreResults.
 */
public class AbstractStatement implements Statement {

    /**
     * The counter is static, so one lock covers the ids of every statement in the JVM.
     */
    private static final Object idLock = new Object();
    /**
     * Ids run from 1 up to Integer.MAX_VALUE and then wrap back to 1.
     */
    private static int idCounter = 0;

    protected BaseConnection connection;

    /**
     * Row limit of the evaluation build, set by the connection before a query runs; 0 when there
     * is none. getMaxRows never reports more rows than it allows.
     */
    public int rowLimit = 0;

    private final int statementId;
    private final int resultSetType;
    private final int resultSetConcurrency;
    private final int resultSetHoldability;

    /**
     * 0 means no limit, as in JDBC; setMaxRows refuses negative values.
     */
    private int maxRows = 0;
    private int maxFieldSize = 0;
    private int queryTimeout = 0;
    private int fetchSize = 0;
    private int fetchDirection = ResultSet.FETCH_FORWARD;
    private boolean escapeProcessing = true;
    private boolean poolable = false;
    private boolean closeOnCompletion = false;
    private String cursorName = null;
    private SQLWarning warnings = null;

    protected boolean closed = false;

    /**
     * SQL strings added by addBatch(String); the prepared statement adds ranges of its parameter
     * rows too.
     */
    protected ObjectArrayList batchList = new ObjectArrayList();

    /**
     * What the last execution returned, in order: Numbers for update counts, result sets.
     */
    protected ObjectArrayList results = new ObjectArrayList();
    private int currentResult = -1;
    private ResultSet generatedKeys = null;

    /**
     * The cached statement of the last SQL string run here; handed back to the connection when
     * its results are no longer needed.
     */
    private CachedStatement ownQuery = null;

    public AbstractStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
        synchronized (idLock) {
            // Resetting to 0 makes the next id 1, so an id is never 0 or negative and ++ never
            // overflows.
            if (idCounter == Integer.MAX_VALUE)
                idCounter = 0;
            statementId = ++idCounter;
        }
    }

    /**
     * The id by which the connection finds this statement again.
     */
    public int getStatementId() {
        return statementId;
    }

    protected void ensureOpen() throws SQLException {
        if (closed)
            throw SQLState.SQLException("This statement is already closed.", 270339);
    }

    protected String getEncoding() {
        return connection.getCharSet();
    }

    /**
     * The calendar of the connection's time zone; null for the default one.
     */
    protected Calendar getDefaultCalendar() {
        return connection.getCalendar();
    }

    /**
     * Runs a cached statement on the connection and keeps its results. A purpose of 74 asks for a
     * query, 76 for an update and -80298029 for either; batchParametersArray gives the range of
     * parameter rows of a batch and receives their update counts, and inParams asks for
     * generated keys.
     *
     * @return the first result: an update count, a result set, or null
     */
    protected Object executeCommand(int purposes, CachedStatement query, Object[] batchParametersArray, Object inParams) throws SQLException {
        // Closing the old results first leaves the list empty, so this execution's first result
        // sits at index 0.
        ensureOpen();
        closeResults();
        clearWarnings();
        // The count makes a statement run inside another execution a nested one.
        synchronized (connection) {
            connection.beginCall();
            try {
                // A single request gives at most one result here; with several requests,
                // executeAndCollect adds each one's results.
                if (query.requests.length == 1) {
                    Object output = connection.executeFirst(this, purposes, query, batchParametersArray, inParams);
                    // An insert that made keys returns its count and the keys.
                    if (output instanceof Object[]) {
                        Object[] out = (Object[]) output;
                        generatedKeys = (ResultSet) out[1];
                        output = out[0];
                    }
                    // An execution that returns nothing adds no result, so execute gives false and
                    // getUpdateCount gives -1.
                    if (output != null)
                        results.add(output);
                } else {
                    connection.executeAndCollect(results, this, purposes, query, batchParametersArray, inParams);
                }
            } finally {
                // In a finally, so the call count goes back down even when the execution throws.
                connection.endCall();
            }
        }
        // currentResult stays -1 from closeResults, so getResultSet gives null and getUpdateCount
        // gives -1.
        if (results.size() == 0)
            return null;
        currentResult = 0;
        return results.get(0);
    }

    /**
     * Parses and runs one SQL string.
     */
    private Object executeSql(int purposes, String sql, Object inParams) throws SQLException {
        ensureOpen();
        closeResults();
        // The old result sets are closed before the cached statement they came from is handed
        // back.
        releaseQuery();
        ownQuery = connection.getOrCreateResult(sql, escapeProcessing);
        return executeCommand(purposes, ownQuery, null, inParams);
    }

    /**
     * Runs one SQL string as an update.
     *
     * @return its update count
     */
    protected int executeOne(String sql, Object inParams) throws SQLException {
        Object update = executeSql(76, sql, inParams);
        // A result set or no result counts as 0 rows.
        if (update instanceof Number)
            return ((Number) update).intValue();
        return 0;
    }

    /**
     * Takes the results of the last execution out of this statement.
     */
    protected Object[] drainResults() {
        // The caller takes the result sets over: they stay open and a later closeResults won't see
        // them.
        Object[] all = results.toArray();
        results.clear();
        currentResult = -1;
        return all;
    }

    /**
     * Closes the result sets of the last execution and forgets its results.
     */
    private void closeResults() throws SQLException {
        // Every result set gets its close call even if one fails. The last failure is thrown with
        // the earlier ones chained behind it.
        SQLException exce = null;
        for (int i = 0; i < results.size(); i++) {
            Object r = results.get(i);
            if (r instanceof ResultSet) {
                try {
                    ((ResultSet) r).close();
                } catch (SQLException e) {
                    e.setNextException(exce);
                    exce = e;
                }
            }
        }
        results.clear();
        currentResult = -1;
        // Generated keys belong to the same execution and are closed with its results.
        if (generatedKeys != null) {
            generatedKeys.close();
            generatedKeys = null;
        }
        if (exce != null)
            throw exce;
    }

    private void releaseQuery() {
        if (ownQuery != null) {
            connection.finishQuery(ownQuery, true);
            // Cleared so close after an execution hands the cached statement back only once.
            ownQuery = null;
        }
    }

    /**
     * Finds a result set of the last execution by its id.
     */
    public AbstractResultSet getResultById(int id) {
        for (int i = 0; i < results.size(); i++) {
            Object r = results.get(i);
            if (r instanceof AbstractResultSet && ((AbstractResultSet) r).getColumnCount() == id)
                return (AbstractResultSet) r;
        }
        if (generatedKeys instanceof AbstractResultSet && ((AbstractResultSet) generatedKeys).getColumnCount() == id)
            return (AbstractResultSet) generatedKeys;
        return null;
    }

    /**
     * Called by the connection after a commit: result sets that don't outlive a commit are
     * closed.
     */
    public void afterCommit() throws SQLException {
        // Result sets held over commit keep their results.
        if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
            closeResults();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        Object result = executeSql(74, sql, null);
        if (result instanceof ResultSet)
            return (ResultSet) result;
        // The SQL has already run when this is thrown; nothing it changed is undone here.
        throw SQLState.SQLException("Error: Please use executeUpdate, not executeQuery", 155648);
    }

    public int executeUpdate(String sql) throws SQLException {
        return executeOne(sql, null);
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        // Any value other than RETURN_GENERATED_KEYS asks for no keys.
        return executeOne(sql, autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? Boolean.TRUE : null);
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return executeOne(sql, columnIndexes);
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return executeOne(sql, columnNames);
    }

    public boolean execute(String sql) throws SQLException {
        // True only when the first result is a result set; an update count or no result gives
        // false.
        return executeSql(-80298029, sql, null) instanceof ResultSet;
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        return executeSql(-80298029, sql, autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? Boolean.TRUE : null) instanceof ResultSet;
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return executeSql(-80298029, sql, columnIndexes) instanceof ResultSet;
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return executeSql(-80298029, sql, columnNames) instanceof ResultSet;
    }

    public ResultSet getResultSet() throws SQLException {
        ensureOpen();
        if (currentResult >= 0 && currentResult < results.size() && results.get(currentResult) instanceof ResultSet)
            return (ResultSet) results.get(currentResult);
        return null;
    }

    public int getUpdateCount() throws SQLException {
        ensureOpen();
        if (currentResult >= 0 && currentResult < results.size() && results.get(currentResult) instanceof Number)
            return ((Number) results.get(currentResult)).intValue();
        return -1;
    }

    public boolean getMoreResults() throws SQLException {
        return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
    }

    public boolean getMoreResults(int current) throws SQLException {
        ensureOpen();
        // No current result, or already past the last one: nothing is closed and the position
        // stays, so repeated calls keep returning false.
        if (currentResult < 0 || currentResult >= results.size())
            return false;
        switch (current) {
        case Statement.CLOSE_CURRENT_RESULT:
            if (results.get(currentResult) instanceof ResultSet)
                ((ResultSet) results.get(currentResult)).close();
            break;
        case Statement.CLOSE_ALL_RESULTS:
            // Closes the current result and every earlier one, including those kept open by
            // KEEP_CURRENT_RESULT.
            for (int i = 0; i <= currentResult; i++) {
                if (results.get(i) instanceof ResultSet)
                    ((ResultSet) results.get(i)).close();
            }
            break;
        case Statement.KEEP_CURRENT_RESULT:
            break;
        default:
            throw SQLState.SQLException("Statement.getMoreResults(int current) only accept Statement.CLOSE_CURRENT_RESULT, Statement.KEEP_CURRENT_RESULT, or Statement.CLOSE_ALL_RESULTS", 139299);
        }
        // Past the last result, currentResult equals the size, where getResultSet gives null and
        // getUpdateCount gives -1, the JDBC sign that no results are left.
        currentResult++;
        return currentResult < results.size() && results.get(currentResult) instanceof ResultSet;
    }

    /**
     * The keys made by the last insert, or an empty result set.
     */
    public ResultSet getGeneratedKeys() throws SQLException {
        ensureOpen();
        if (generatedKeys != null)
            return generatedKeys;
        // A new result set with no columns and no rows on each call.
        ArrayResultSet empty = new ArrayResultSet(new SqlIdentifier[0], new ObjectArrayList(0), getEncoding());
        empty.setStatement(this);
        return empty;
    }

    public void addBatch(String sql) throws SQLException {
        ensureOpen();
        batchList.add(sql);
    }

    public void clearBatch() throws SQLException {
        batchList.clear();
    }

    /**
     * Runs the SQL strings of the batch in turn. On a failure the counts of the strings that ran
     * go into a BatchUpdateException, which also chains the cause. The batch is always cleared
     * afterwards.
     */
    public int[] executeBatch() throws SQLException {
        ensureOpen();
        IntList counts = new IntList();
        // counts holds only the strings that finished, so a failure on the third string reports
        // two counts.
        try {
            for (int i = 0; i < batchList.size(); i++)
                counts.add(executeOne((String) batchList.get(i), null));
        } catch (SQLException e) {
            BatchUpdateException bue = new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), counts.toArray());
            bue.setNextException(e);
            throw bue;
        } finally {
            // The batch is cleared on failure too, so the strings after the failed one don't run
            // on a later call.
            clearBatch();
        }
        return counts.toArray();
    }

    /**
     * Closes the results and hands the cached statement back to the connection.
     */
    public void close() throws SQLException {
        // A second close does nothing.
        if (closed)
            return;
        // Set before anything can throw, so the statement counts as closed even if closing a
        // result set fails.
        closed = true;
        try {
            // If this throws, the finally still hands back the cached statement and unregisters
            // the statement.
            closeResults();
        } finally {
            releaseQuery();
            batchList.clear();
            warnings = null;
            connection.unregisterStatement(this);
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }

    public void setMaxFieldSize(int max) throws SQLException {
        if (max < 0)
            throw SQLState.SQLException("Invalid max field size: " + max, 139299);
        maxFieldSize = max;
    }

    /**
     * The row limit of the evaluation build caps the rows asked for.
     */
    public int getMaxRows() throws SQLException {
        // With rowLimit 1000: maxRows 0 or 5000 gives 1000, and maxRows 200 gives 200. With
        // rowLimit 0, maxRows is returned as set.
        if (rowLimit > 0 && (maxRows == 0 || maxRows > rowLimit))
            return rowLimit;
        return maxRows;
    }

    public void setMaxRows(int max) throws SQLException {
        if (max < 0)
            throw SQLState.SQLException("Invalid max rows: " + max, 139299);
        maxRows = max;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        escapeProcessing = enable;
    }

    public int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        if (seconds < 0)
            throw SQLState.SQLException("Invalid query timeout: " + seconds, 139299);
        queryTimeout = seconds;
    }

    public void cancel() throws SQLException {
        throw SQLState.SQLException("Statement.cancel() isn't supported now.", 40960);
    }

    public SQLWarning getWarnings() throws SQLException {
        ensureOpen();
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    public void setCursorName(String name) throws SQLException {
        cursorName = name;
    }

    public void setFetchDirection(int direction) throws SQLException {
        switch (direction) {
        case ResultSet.FETCH_FORWARD:
        case ResultSet.FETCH_REVERSE:
        case ResultSet.FETCH_UNKNOWN:
            fetchDirection = direction;
            break;
        default:
            throw SQLState.SQLException("Invalid fetch direction: " + direction, 139299);
        }
    }

    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException {
        if (rows < 0)
            throw SQLState.SQLException("Invalid fetch size: " + rows, 139299);
        fetchSize = rows;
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

    public int getResultSetHoldability() throws SQLException {
        return resultSetHoldability;
    }

    public void setPoolable(boolean poolable) throws SQLException {
        this.poolable = poolable;
    }

    public boolean isPoolable() throws SQLException {
        return poolable;
    }

    public void closeOnCompletion() throws SQLException {
        ensureOpen();
        closeOnCompletion = true;
    }

    public boolean isCloseOnCompletion() throws SQLException {
        ensureOpen();
        return closeOnCompletion;
    }

    public Object unwrap(Class iface) throws SQLException {
        try {
            return iface.cast(this);
        } catch (ClassCastException cce) {
            throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
        }
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        // A null interface gives false rather than throwing.
        return iface != null && iface.isInstance(this);
    }
}
