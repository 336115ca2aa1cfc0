/*
 * A ResultSetMetaData that forwards every call to a wrapped instance. Each method other than
 * unwrap and isWrapperFor reports a thrown SQLException to the owning ConnectionBase and then
 * rethrows the same exception, so both the owner and the caller see the failure. Column numbers
 * are passed through unchanged, keeping JDBC's 1-based numbering.
 */
package com.valsalia.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetMetaDataWrapper implements ResultSetMetaData {

    private ResultSetMetaData delegate;
    /**
     * Receives every error report, so it must be non-null whenever the delegate throws.
     */
    private ConnectionBase owner;
    
    public ResultSetMetaDataWrapper(ResultSetMetaData delegate, ConnectionBase owner) {
        this.delegate = delegate;
        this.owner = owner;
    }
    
    protected void handleError(SQLException se) {
        owner.handleError(se);
    }

    public boolean isReadOnly(int column) throws SQLException {
        try {
            return delegate.isReadOnly(column);
        } catch (SQLException se) {
            handleError(se);
            // Rethrowing the caught object, not a new one, keeps the delegate's message, SQL state
            // and stack trace for the caller.
            throw se;
        }
    }

    public int getColumnCount() throws SQLException {
        try {
            // Takes no column argument; its result bounds the valid column numbers 1 to count for
            // every other method.
            return delegate.getColumnCount();
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        try {
            return delegate.isAutoIncrement(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        try {
            return delegate.isCaseSensitive(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public boolean isSearchable(int column) throws SQLException {
        try {
            return delegate.isSearchable(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public boolean isCurrency(int column) throws SQLException {
        try {
            return delegate.isCurrency(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public int isNullable(int column) throws SQLException {
        try {
            // The int is one of the JDBC codes columnNoNulls, columnNullable or
            // columnNullableUnknown, passed through as the delegate returns it.
            return delegate.isNullable(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public boolean isSigned(int column) throws SQLException {
        try {
            return delegate.isSigned(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        try {
            // ResultColumn.fromMetaData reads this value, together with precision and scale, into
            // the identifiers it builds.
            return delegate.getColumnDisplaySize(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public String getColumnLabel(int column) throws SQLException {
        try {
            // The label is what ResultColumn.fromMetaData uses as the column name, so an error
            // here reaches the owner during that build.
            return delegate.getColumnLabel(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public String getColumnName(int column) throws SQLException {
        try {
            // The name is forwarded separately from the label and may differ from it when the
            // query gives an alias.
            return delegate.getColumnName(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public String getSchemaName(int column) throws SQLException {
        try {
            return delegate.getSchemaName(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public int getPrecision(int column) throws SQLException {
        try {
            // Precision and scale are forwarded as numbers from the delegate without any
            // adjustment or range check.
            return delegate.getPrecision(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public int getScale(int column) throws SQLException {
        try {
            return delegate.getScale(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public String getTableName(int column) throws SQLException {
        try {
            return delegate.getTableName(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public String getCatalogName(int column) throws SQLException {
        try {
            return delegate.getCatalogName(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public int getColumnType(int column) throws SQLException {
        try {
            // The result is a java.sql.Types code from the delegate.
            return delegate.getColumnType(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public String getColumnTypeName(int column) throws SQLException {
        try {
            return delegate.getColumnTypeName(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public boolean isWritable(int column) throws SQLException {
        try {
            return delegate.isWritable(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        try {
            return delegate.isDefinitelyWritable(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public String getColumnClassName(int column) throws SQLException {
        try {
            return delegate.getColumnClassName(column);
        } catch (SQLException se) {
            handleError(se);
            throw se;
        }
    }

    public Object unwrap(Class iface) throws SQLException {
        // Unlike the other methods, a failure here is not reported to the owner. The answer comes
        // from the delegate, not from this wrapper.
        return delegate.unwrap(iface);
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        // This answers for the delegate only; failures also bypass handleError.
        return delegate.isWrapperFor(iface);
    }

}
