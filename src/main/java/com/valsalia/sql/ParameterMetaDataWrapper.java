/*
 * Wraps a ParameterMetaData so that an ErrorHandler sees every failure. Each method forwards to
 * the delegate, and any SQLException is first passed to handler.onException and then rethrown
 * unchanged. unwrap and isWrapperFor skip the delegate and answer for the wrapper itself.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataWrapper implements ParameterMetaData {

    private ParameterMetaData delegate;
    private ErrorHandler handler;

    /**
     * This is the only way to build a wrapper, since the constructor is private. Neither argument
     * is checked, so a null delegate or handler fails on first use.
     */
    static ParameterMetaData wrap(final ParameterMetaData delegate, final ErrorHandler handler) {
        return new ParameterMetaDataWrapper(delegate, handler);
    }

    private ParameterMetaDataWrapper(ParameterMetaData paramParameterMetaData, ErrorHandler handler) {
        this.delegate = paramParameterMetaData;
        this.handler = handler;
    }

    /**
     * Called before each rethrow; if the handler throws, that exception replaces the original one.
     */
    protected void handleException(SQLException paramSQLException) {
        this.handler.onException(paramSQLException);
    }

    @Override
    public int isNullable(int paramInt) throws SQLException {
        try {
            return delegate.isNullable(paramInt);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    @Override
    public boolean isSigned(int paramInt) throws SQLException {
        try {
            return delegate.isSigned(paramInt);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    @Override
    public int getPrecision(int paramInt) throws SQLException {
        try {
            return delegate.getPrecision(paramInt);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    @Override
    public int getScale(int paramInt) throws SQLException {
        try {
            return delegate.getScale(paramInt);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    @Override
    public int getParameterCount() throws SQLException {
        try {
            return delegate.getParameterCount();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    @Override
    public int getParameterType(int paramInt) throws SQLException {
        try {
            return delegate.getParameterType(paramInt);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    @Override
    public String getParameterTypeName(int paramInt) throws SQLException {
        try {
            return delegate.getParameterTypeName(paramInt);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    @Override
    public String getParameterClassName(int paramInt) throws SQLException {
        try {
            return delegate.getParameterClassName(paramInt);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    @Override
    public int getParameterMode(int paramInt) throws SQLException {
        try {
            return delegate.getParameterMode(paramInt);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Casts the wrapper, not the delegate, so unwrapping to the delegate's own class fails unless
     * the wrapper is also of that type. A failed cast becomes an SQLException.
     */
    @Override
    public Object unwrap(Class paramClass) throws SQLException {
        try {
            return paramClass.cast(this);
        } catch (ClassCastException localClassCastException) {
            throw SQLState.SQLException("Unable to unwrap to " + paramClass.toString(), 217353);
        }
    }

    /**
     * False for null; otherwise true only for types this wrapper itself implements, such as
     * ParameterMetaData.
     */
    @Override
    public boolean isWrapperFor(Class paramClass) throws SQLException {
        return (paramClass != null) && (paramClass.isInstance(this));
    }
}
